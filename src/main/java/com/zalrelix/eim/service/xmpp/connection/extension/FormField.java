/*
 * One field of a data form: its var name, its type and an ordered list of values. DataForm copies,
 * fills and clears the values through the package-private getValues list. It then writes each
 * field as a field element with toElement, which emits one value child per value in list order.
 */
package com.zalrelix.eim.service.xmpp.connection.extension;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a data form (XEP-0004).
 */
public class FormField {

    private final String variable;
    private String type;
    private final List<String> values = new ArrayList<String>();

    public FormField(final String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Returns the field's own list, so changes made by DataForm go straight into this field.
     */
    List<String> getValues() {
        return values;
    }

    Extension toElement() {
        Extension field = new Extension("field", null);
        field.setAttribute("var", variable);
        field.setAttribute("type", type);
        for (String value : values) {
            field.addTextChild("value", value);
        }
        return field;
    }
}
