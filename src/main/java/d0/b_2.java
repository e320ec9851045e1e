package d0;

abstract class b_2 extends a_2 {
   public static final boolean equals(char c1, char c2, boolean ignoreCase) {
      if (c1 == c2) {
         return true;
      } else if (!ignoreCase) {
         return false;
      } else {
         char up1 = Character.toUpperCase(c1);
         char up2 = Character.toUpperCase(c2);
         return up1 == up2 || Character.toLowerCase(up1) == Character.toLowerCase(up2);
      }
   }
}
