package d0;

import java.util.Collection;

public interface f extends Collection, V.a_2 {
   e get(int index);
}
