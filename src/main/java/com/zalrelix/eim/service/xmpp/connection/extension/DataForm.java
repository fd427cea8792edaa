package com.zalrelix.eim.service.xmpp.connection.extension;

import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data form (XEP-0004, jabber:x:data): a form a service sends and the answer to it.
 */
public class DataForm {

    public static final String NAMESPACE = "jabber:x:data";

    private final String type;
    private final List<FormField> fields = new ArrayList<FormField>();
    /**
     * The form an answer form was made from; its values are the default answers.
     */
    private DataForm source;

    public DataForm(final String type) {
        this.type = type;
    }

    /**
     * The form carried by the IQ, null if it has none.
     */
    public static DataForm getFormFrom(final Query query) {
        Element2 x = query.getExtension("x", NAMESPACE);
        if (!(x instanceof Extension)) {
            return null;
        }
        Extension element = (Extension) x;
        DataForm form = new DataForm(element.getAttribute("type"));
        for (Extension child : element.getChildren()) {
            if ("field".equals(child.getElementName())) {
                FormField field = new FormField(child.getAttribute("var"));
                field.setType(child.getAttribute("type"));
                for (Extension value : child.getChildren()) {
                    if ("value".equals(value.getElementName())) {
                        field.getValues().add(value.getText() != null ? value.getText() : "");
                    }
                }
                form.fields.add(field);
            }
        }
        return form;
    }

    /**
     * A submit form with this form's fields; hidden fields keep their values, the others start
     * empty.
     */
    public DataForm createAnswerForm() {
        DataForm answer = new DataForm("submit");
        answer.source = this;
        for (FormField field : fields) {
            if (field.getVariable() != null) {
                FormField copy = new FormField(field.getVariable());
                copy.setType(field.getType());
                if ("hidden".equals(field.getType())) {
                    copy.getValues().addAll(field.getValues());
                }
                answer.fields.add(copy);
            }
        }
        return answer;
    }

    public Iterator getFields() {
        return fields.iterator();
    }

    /**
     * Answers the field with the value the original form gave it.
     */
    public void setDefaultAnswer(final String variable) {
        FormField field = getField(variable);
        FormField original = source != null ? source.getField(variable) : null;
        if (field != null && original != null) {
            field.getValues().clear();
            field.getValues().addAll(original.getValues());
        }
    }

    public void setAnswer(final String variable, final boolean value) {
        setAnswer(variable, value ? "1" : "0");
    }

    public void setAnswer(final String variable, final String value) {
        FormField field = getField(variable);
        if (field != null) {
            field.getValues().clear();
            field.getValues().add(value);
        }
    }

    /**
     * Adds the field, replacing a field with the same variable.
     */
    public void addField(final FormField field) {
        FormField old = getField(field.getVariable());
        if (old != null) {
            fields.set(fields.indexOf(old), field);
        } else {
            fields.add(field);
        }
    }

    public Element2 toExtension() {
        Extension x = new Extension("x", NAMESPACE);
        x.setAttribute("type", type);
        for (FormField field : fields) {
            x.addChild(field.toElement());
        }
        return x;
    }

    private FormField getField(final String variable) {
        for (FormField field : fields) {
            if (variable.equals(field.getVariable())) {
                return field;
            }
        }
        return null;
    }
}
