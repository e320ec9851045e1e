package d0;

import java.util.List;

public interface g_2 {
   f getGroups();

   List<String> getGroupValues();
}
