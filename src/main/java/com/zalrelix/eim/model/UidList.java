package com.zalrelix.eim.model;

/**
 * Type of contacts list of the user: the main, permit or deny list.
 */
public final class UidList extends NameBase
{
   /** List role technical identifier. */
   private final int typeId;

   /** Creates the list type of the given identifier. */
   private UidList(final int contactListType)
   {
      // An unknown type makes getLabel throw IllegalArgumentException before typeId is set. The
      // constructor is private, so MAIN, PERMIT and DENY are the only instances and can be
      // compared with ==.
      super(getLabel(contactListType));
      typeId = contactListType;
   }

   // Constants
   // ------------------------------------------------------------------------
   public static final int MAIN_ID = 1;

   /**
    * MAIN_ID is a compile-time constant, so it already holds 1 when MAIN is built.
    */
   public static final UidList MAIN = new UidList(MAIN_ID);

   public static final int PERMIT_ID = 2;

   public static final UidList PERMIT = new UidList(PERMIT_ID);

   public static final int DENY_ID = 3;

   public static final UidList DENY = new UidList(DENY_ID);

   /**
    * Gets type identifier of the list.
    */
   public int getTypeId()
   {
      return typeId;
   }

   /**
    * Checks whether the list has the specified type.
    * @param type role type identifier
    * @return <code>true</code> if the type matches
    * @see #getTypeId()
    * @see #isMain()
    * @see #isPermit()
    * @see #isDeny()
    */
   public boolean matchesType(final int type)
   {
      return type == typeId;
   }

   /**
    * Checks whether this is the main contact list.
    * @return <code>true</code> for main type of contact list
    */
   public boolean isMain()
   {
      return matchesType(MAIN_ID);
   }

   /**
    * Checks whether this is the permit list.
    * @return <code>true</code> for permit type of contact list
    */
   public boolean isPermit()
   {
      return matchesType(PERMIT_ID);
   }

   /**
    * Checks whether this is the deny list.
    * @return <code>true</code> for deny type of contact list
    */
   public boolean isDeny()
   {
      return matchesType(DENY_ID);
   }

   /** Maps the type to its index. */
   final int getIndex()
   {
      // For the three lists the index equals the id: 1, 2 and 3. The default cannot be reached
      // while the constructor stays private.
      final int result;
      switch (typeId)
      {
         case MAIN_ID:
            result = 1;
            break;

         case PERMIT_ID:
            result = 2;
            break;

         case DENY_ID:
            result = 3;
            break;

         default:
            throw new IllegalStateException("Invalid type: " + typeId);
      }
      return result;
   }

   // Implementation
   // -------------------------------------------------------------------------
   public static UidList fromId(final int typeId)
   {
      // Returns the shared instance. Unlike the constructor path, an unknown id throws
      // IllegalStateException here.
      final UidList result;
      switch (typeId)
      {
         case MAIN_ID:
            result = MAIN;
            break;

         case PERMIT_ID:
            result = PERMIT;
            break;

         case DENY_ID:
            result = DENY;
            break;

         default:
            throw new IllegalStateException("Invalid type: " + typeId);
      }
      return result;
   }

   /**
    * Mapping of identity to user readable descriptions
    */
   private static String getLabel(final int contactListType)
   {
      // The label becomes the NameBase name, e.g. PERMIT_ID gives "Permit".
      final String label;
      switch (contactListType)
      {
         case MAIN_ID:
            label = "Main";
            break;

         case PERMIT_ID:
            label = "Permit";
            break;

         case DENY_ID:
            label = "Deny";
            break;

         default:
            throw new IllegalArgumentException("Invalid type: "
               + contactListType);
      }
      return label;
   }
}
