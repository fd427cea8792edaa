/*
 * Extends Message with an AttributeSet carrying style for the text; the attributes are fixed at
 * construction and appended to the text form.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;

import java.util.Date;

import javax.swing.text.AttributeSet;

/**
 * A Message together with an AttributeSet.
 */
public class StyledMessage extends Message {
    private final AttributeSet attributes;

    public StyledMessage(final String bodyText, final String subjectText,
                         final Date timestamp, final AttributeSet attributes) {
        // Always passes "plain" as the last argument to Message, whatever the attributes hold.
        super(bodyText, subjectText, timestamp, "plain");
        this.attributes = attributes;
    }

    public final AttributeSet getAttributes() {
        return attributes;
    }

    public String toString() {
        return super.toString() +
                DbgEx.toString(", attribute:", attributes, 0);
    }

}
