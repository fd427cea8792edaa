package com.zalrelix.eim.model;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.exception.NotPermittedException;

/**
 * Checks access permission to a certain contact (item) on the contact list
 * according to the permit mode of the contact list.
 */
final class ContactListPermissionChecker implements IContactPermissionChecker
{
  // Members
  // ------------------------------------------------------------------------

  /** Contact list giving the permit mode and the lists. */
  private final ContactListFacade contactList;


  // Constructor
  // ------------------------------------------------------------------------

  public ContactListPermissionChecker(final ContactListFacade contactList)
  {
    // Initialization
    this.contactList = contactList;
  }


  // Base type implementation
  // ------------------------------------------------------------------------

  public void checkPermission(final int type, final User contactId)
    throws NotPermittedException
  {
    // Only permission types 0 to 3 are accepted. Anything else throws IllegalArgumentException
    // before the mode is read.
    validatePermission(type);

    // Step #0: Process mode
    final int mode = contactList.getPermitMode();

    boolean isPermitted = true; // By default

    // Step #1: Permission type 2 needs an online contact on the main list
    if (2 == type)
    {      
      // Type 2 is denied when the contact has no main-list entry or is not online, whatever the
      // mode.
      final ContactEntry entry = contactList.getAuthorizedContact(contactId, UidList.MAIN);
      if (null == entry || (false == entry.getStates().isOnline()))
      {
        isPermitted = false;
      }
    }

    // Step #2: Common users
    if (isPermitted)
    {
      // Reached only if step 1 allowed the request. An unknown mode is therefore reported as
      // IllegalArgumentException only here; otherwise it is carried in NotPermittedException.
      switch (mode)
      {
        case MODE_ALLOW_ALL:
          break;

        case MODE_PERMIT_LIST:
          // A service without a permit list permits the contacts of its contact list.
          isPermitted = contactList.hasContactOfType(contactId,
            contactList.caps.isSupported(IEIMCaps.Cap.PermitList) ? UidList.PERMIT : UidList.MAIN);
          break;

        case MODE_DENY_LIST:
          // Deny-list mode permits everyone not on the deny list.
          isPermitted = false == contactList.hasContactOfType(contactId, UidList.DENY);
          break;

        case MODE_DENY_ALL:
          isPermitted = false;
          break;

        default:
          throw new IllegalArgumentException(
            "Invalid contact list permit mode : " + mode);
      }
    }

    // Step #3: Throw only on error
    if (false == isPermitted)
    {
      // Carries the type, contact and mode that caused the denial.
      throw new NotPermittedException(type, contactId, mode);
    }
  }

  private static void validatePermission(final int type)
  {
    switch (type)
    {
      case 0:
      case 1:
      case 2:
      case 3:
        return;
      default:
        throw new IllegalArgumentException("Illegal permission : " + type);
    }
  }
}
