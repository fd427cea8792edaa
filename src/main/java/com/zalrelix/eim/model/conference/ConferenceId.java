/*
 * Names a conference by a string id; it only adds a constructor to NameBase.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.NameBase;

public class ConferenceId
    extends NameBase
{
    public ConferenceId(String value)
    {
        super(value);
    }
}
