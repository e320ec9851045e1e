/*
 * Room type converters that keep DocumentInformation in the database as JSON text, through the
 * class's own toJson and fromJson.
 */
package com.tortavik.lens.helpers.database;

import androidx.room.TypeConverter;

import com.tortavik.lens.helpers.models.DocumentInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores DocumentInformation as its JSON text.
 */
public class DocumentInformationConverter {
    @TypeConverter
    public static String toText(DocumentInformation information) {
        return information == null ? null : DocumentInformation.toJson(information).toString();
    }

    @TypeConverter
    public static DocumentInformation fromText(String text) {
        try {
            return text == null ? null : DocumentInformation.fromJson(new JSONObject(text));
        } catch (JSONException e) {
            // Unparsable text gives a blank DocumentInformation instead of null, so only a null
            // column reads back as null.
            return new DocumentInformation();
        }
    }
}
