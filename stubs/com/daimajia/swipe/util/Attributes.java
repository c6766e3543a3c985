// Replaces com.daimajia.swipe.util.Attributes (AndroidSwipeLayout, served by no registry): the
// open mode of a swipe item manager.
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        Single,
        Multiple
    }
}
