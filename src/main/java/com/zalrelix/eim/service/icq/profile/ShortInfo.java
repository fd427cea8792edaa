/*
 * Carries the five fields IcqServiceImpl.requestShortInfo copies from a short-info reply
 * (nickname, first and last name, email, gender) to listeners; it only stores and returns them.
 */
package com.zalrelix.eim.service.icq.profile;

public class ShortInfo {
    private final String nickName;
    private final String firstName;
    private final String lastName;
    private final String email;
    /**
     * The raw byte from the reply; no mapping to a code happens here.
     */
    private final byte gender;

    public ShortInfo(String nickName, String firstName, String lastName, String email, byte gender) {
        this.nickName = nickName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.gender = gender;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public byte getGender() {
        return gender;
    }
}
