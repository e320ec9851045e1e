/*
 * Gathers integer identifiers in nested classes named string, layout, drawable and id, the shape
 * Android uses for generated resource classes; the private constructor keeps the outer class from
 * being instantiated. The fields are static but not final, so they are read at run time rather
 * than inlined into callers, and code could reassign them.
 */
package com.tortavik.lens.helpers;

public final class LensResources
{
  private LensResources()
  {
    // do nothing
  }

  public static final class string
  {
    public static int tortavik_lens_cancel = 2131886339;

    public static int tortavik_lens_extract = 2131886412;

    public static int tortavik_lens_extract_in_process = 2131886413;

    public static int tortavik_lens_partner_body = 2131886462;

    public static int tortavik_lens_partner_ok = 2131886463;

    public static int tortavik_lens_partner_title = 2131886464;

    public static int tortavik_lens_upload = 2131886517;

    public static int tortavik_lens_uploading = 2131886518;

    public static int tortavik_lens_uploading_document_in_process = 2131886521;

    public static int tortavik_lens_uploading_document_in_processing = 2131886522;
  }

  public static final class layout
  {
    /**
     * Single layout entry; its dialog_ prefix matches the four view ids below.
     */
    public static int dialog_custom_layout = 2131492921;
  }

  public static final class drawable
  {
    public static int background_alerts_view_tortavik_lens = 2131230841;

    public static int ic_tortavik_lens_cancel = 2131231242;

    public static int ic_tortavik_lens_close_black = 2131231249;

    public static int ic_tortavik_lens_file_upload = 2131231271;

    public static int ic_tortavik_lens_xmark = 2131231338;
  }

  public static final class id
  {
    public static int dialog_background = 2131296474;

    public static int dialog_button = 2131296475;

    public static int dialog_message = 2131296476;

    public static int dialog_title = 2131296477;
  }
}
