package d0;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class j_2 {
   static final g_2 a(Matcher matcher, int startIndex, CharSequence input) {
      boolean found = matcher.find(startIndex);
      g_2 result;
      if (!found) {
         result = null;
      } else {
         result = new h_2(matcher, input);
      }

      return result;
   }

   static final a0.d_2 b(MatchResult matchResult, int group) {
      return a0.e.until(matchResult.start(group), matchResult.end(group));
   }
}
