package d0;

abstract class w_2 extends v_2 {
}
