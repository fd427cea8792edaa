/*
 * Lists the profile fields a profile update can carry, each knowing the Java type its value must
 * have and how to write that value through a TlvWriter. Callers go through apply, which passes
 * null on as null, casts a value of the declared type, and silently skips any other. Each
 * constant's applyValue then turns null into a default (false, 0, -1, -100 or a null string) or
 * normalises the value before the matching writer call. IcqServiceImpl also uses the constants as
 * map keys for received profile data.
 */
package com.zalrelix.eim.service.icq.profile;

import com.zalrelix.eim.service.meta.TlvWriter;

import java.util.Arrays;
import java.util.Date;

public enum ProfileField {
    NICK_NAME {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeNickName((String) value);
        }
    }, FIRST_NAME {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeFirstName((String) value);
        }
    }, LAST_NAME {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeLastName((String) value);
        }
    }, EMAIL(Object[].class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            String email = null;
            boolean flag = false;
            if (null != value) {
                final Object[] values = (Object[]) value;
                if (values.length > 0 && values[0] instanceof String) {
                    email = (String) values[0];
                    if (values.length > 1 && values[1] instanceof Boolean) {
                        flag = (Boolean) values[1];
                    }
                }
            }
            tlvWriter.writeStringFlag(email, flag);
        }
    }, OTHER_EMAILS(String[].class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // Every address gets a true flag, one per element; null writes null for both arrays.
            String[] emails = null;
            boolean[] flags = null;
            if (null != value) {
                emails = (String[]) value;
                flags = new boolean[emails.length];
                Arrays.fill(flags, true);
            }
            tlvWriter.writeStringArrayFlags(emails, flags);
        }
    }, AUTHORIZATION(Boolean.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // A null value is written as false rather than skipped.
            tlvWriter.writeBooleanFlag(null != value ? (Boolean) value : false);
        }
    }, CELL_PHONE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeCellPhone((String) value);
        }
    }, WEB_AWARE(Boolean.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeBoolean(null != value ? (Boolean) value : false);
        }
    }, GENDER_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // A null gender is written as 0, as is a null marital status below.
            tlvWriter.writeGender(null != value ? (Integer) value : 0);
        }
    }, MARITAL_STATUS_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeMaritalStatus(null != value ? (Integer) value : 0);
        }
    }, HOME_PAGE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomePage((String) value);
        }
    }, AGE_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
        }
    }, BIRTHDAY_DATE(Date.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeDate(null != value ? (Date) value : null);
        }
    }, LANGUAGE_CODES(int[].class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // Up to three codes are written; missing slots are -1 and any past the third are
            // dropped, so {5, 9} writes (5, 9, -1) and null writes (-1, -1, -1).
            int code1 = -1, code2 = -1, code3 = -1;
            if (null != value) {
                int[] codes = (int[]) value;
                if (codes.length > 0) {
                    code1 = codes[0];
                    if (codes.length > 1) {
                        code2 = codes[1];
                        if (codes.length > 2) {
                            code3 = codes[2];
                        }
                    }
                }
            }
            tlvWriter.writeIntTriple(code1, code2, code3);
        }
    }, NOTES {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeNotes((String) value);
        }
    }, ORIGIN_CITY {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeOriginCity((String) value);
        }
    }, ORIGIN_STATE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeOriginState((String) value);
        }
    }, ORIGIN_COUNRTY_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // A null country is written as -1, as in HOME_COUNTRY_CODE and WORK_COUNTRY_CODE.
            tlvWriter.writeOriginCountry(null != value ? (Integer) value : -1);
        }
    }, TIME_ZONE_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // A null time zone is written as -100, not -1 like the other codes.
            tlvWriter.writeTimeZone(null != value ? (Integer) value : -100);
        }
    }, HOME_ADDRESS {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomeAddress((String) value);
        }
    }, HOME_CITY {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomeCity((String) value);
        }
    }, HOME_STATE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomeState((String) value);
        }
    }, HOME_COUNTRY_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomeCountry(null != value ? (Integer) value : -1);
        }
    }, HOME_PHONE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomePhone((String) value);
        }
    }, HOME_FAX {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeHomeFax((String) value);
        }
    }, HOME_ZIP {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // Kept only if it parses as an int; the parsed number is discarded and the original
            // string sent, so "02134" keeps its leading zero while "SW1A 1AA" or "12345678901",
            // which is past int range, becomes null.
            String zip = (String) value;
            if (null != zip) {
                try {
                    Integer.parseInt(zip);
                } catch (NumberFormatException nfe) {
                    zip = null;
                }
            }
            tlvWriter.writeHomeZip(zip);
        }
    }, WORK_CITY {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkCity((String) value);
        }
    }, WORK_STATE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkState((String) value);
        }
    }, WORK_COUNTRY_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkCountry(null != value ? (Integer) value : -1);
        }
    }, WORK_PHONE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkPhone((String) value);
        }
    }, WORK_FAX {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkFax((String) value);
        }
    }, WORK_ADDRESS {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkAddress((String) value);
        }
    }, WORK_ZIP {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // Same int check as HOME_ZIP.
            String zip = (String) value;
            if (null != zip) {
                try {
                    Integer.parseInt(zip);
                } catch (NumberFormatException nfe) {
                    zip = null;
                }
            }
            tlvWriter.writeWorkZip(zip);
        }
    }, WORK_COMPANY {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkCompany((String) value);
        }
    }, WORK_DEPARTMENT {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkDepartment((String) value);
        }
    }, WORK_POSITION {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkPosition((String) value);
        }
    }, WORK_OCCUPATION_CODE(Integer.class) {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            // Written with the generic writeIntValue; null becomes -1.
            tlvWriter.writeIntValue(null != value ? (Integer) value : -1);
        }
    }, WORK_WEB_PAGE {
        @Override
        public void applyValue(TlvWriter tlvWriter, Object value) {
            tlvWriter.writeWorkWebPage((String) value);
        }
    };
    /**
     * A non-null value must be an instance of this class for apply to write it; constants declared
     * without an argument get String.class.
     */
    private final Class valueType;

    /**
     * Clones values(), so the caller gets its own array to change.
     */
    public static final ProfileField[] copyValues() {
        return values().clone();
    }

    /**
     * Takes the exact, case-sensitive constant name; an unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static ProfileField fromName(String enumName) {
        return Enum.valueOf(ProfileField.class, enumName);
    }

    private ProfileField(Class valueType) {
        this.valueType = valueType;
    }

    private ProfileField() {
        this(String.class);
    }

    public Class getValueType() {
        return valueType;
    }

    protected abstract void applyValue(TlvWriter tlvWriter, Object value);

    /**
     * Null always reaches applyValue so each field writes its default; a non-null value of another
     * type writes nothing and raises no error, so GENDER_CODE with "2" is dropped while Integer 2
     * is written.
     */
    public void apply(TlvWriter tlvWriter, Object value) {
        if (null == value) {
            applyValue(tlvWriter, null);
        } else if (valueType.isInstance(value)) {
            applyValue(tlvWriter, valueType.cast(value));
        }
    }
}
