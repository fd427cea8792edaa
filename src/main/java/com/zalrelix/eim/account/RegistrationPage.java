package com.zalrelix.eim.account;

/**
 * One page of a registration flow: its position, whether more pages follow, a description and
 * the parameters with their values.
 */
public class RegistrationPage implements IEIMPageRegister {

    private final int position;
    private final boolean morePages;
    private final String description;
    private final EIMListParamAccount listParam = new EIMListParamAccount();

    public RegistrationPage(final int position, final boolean morePages, final String description) {
        this.position = position;
        this.morePages = morePages;
        this.description = description;
    }

    public int getPosition() {
        return position;
    }

    public boolean hasMorePages() {
        return morePages;
    }

    public String getDescription() {
        return description;
    }

    public EIMListParamAccount getListParam() {
        return listParam;
    }

    /**
     * Adds a parameter with its value, unchecked; a key that is already on the page keeps its
     * value.
     */
    public void addParam(final EIMKeyAccount key, final Object value) {
        listParam.addParam(key, value);
    }

    public void setParamValue(final EIMKeyAccount key, final Object value) throws EIMExceptionValidateParam {
        listParam.setParamValue(key, value);
    }

    public Object getParamValue(final EIMKeyAccount key) throws NullPointerException {
        return listParam.getValue(key);
    }

    @Override
    public String toString() {
        return "Page " + position + (morePages ? "+ '" : " '") + description + "' " + listParam;
    }
}
