/*
 * Base for mention types. Subclasses supply the name, and Mentions.getInsertedMentions overwrites
 * the offset and length each time it is called.
 */
package com.bravelin.view.widget.mentions;

/**
 * Something that can be mentioned in a text: its name, and where that name sits in the text
 * (offset and length, set when the mention is read back from the editor).
 */
public abstract class Mentionable {
    /**
     * Character index in the editor text where the name starts; 0 until it is set.
     */
    private int mMentionOffset;
    /**
     * Length in chars of the name as it now appears in the text.
     */
    private int mMentionLength;

    /**
     * The text written into the editor for this mention, without the "@".
     */
    public abstract String getMentionName();

    public int getMentionOffset() {
        return mMentionOffset;
    }

    public void setMentionOffset(int offset) {
        mMentionOffset = offset;
    }

    public int getMentionLength() {
        return mMentionLength;
    }

    public void setMentionLength(int length) {
        mMentionLength = length;
    }
}
