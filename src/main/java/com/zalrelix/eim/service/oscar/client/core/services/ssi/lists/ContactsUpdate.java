package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

/**
 * One change of the group list, as its listeners hear it.
 */
public interface ContactsUpdate
{
}
