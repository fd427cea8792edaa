package com.zalrelix.eim.model;

/**
 * Represents an unique identification of a group of contact elements
 * on the contact list of a user.
 */
public class Group extends CaseInsensitiveIdentity
{
   /** Default group instance. */
   static final Group DEFAULT_INSTANCE = new Group();

   private boolean defaultFlag = false;

   // Constructor and Initialization
   // ---------------------------------------------------------
   private Group(final String name, final boolean isDefault)
   {
      super(name);
      defaultFlag = isDefault;
   }

   protected Group()
   {
      // DEFAULT_NAME is a compile-time constant, so it is already set when DEFAULT_INSTANCE is
      // built during class initialization, although it is declared below.
      this(Group.DEFAULT_NAME, true);
   }

   protected Group(final String name)
   {
      this(name, false);
   }

   @Override
   public boolean isCaseInsensitive()
   {
      // Read by the CaseInsensitiveIdentity constructor before this class's fields are set, so it
      // must not depend on them.
      return true;
   }

   /**
    * Determines whether this is the default group.
    * @return true for default group, false for normal group
    */
   public boolean isDefault()
   {
      return defaultFlag;
   }

   public String getName()
   {
      return getId();
   }

   /**
    * Compares the specified <code>displayName</code> to this object's name.
    * @param displayName group display name
    */
   public boolean hasDisplayName(final String displayName)
   {
      if (null == displayName)
         throw new NullPointerException("display name");

      // Exact, case-sensitive match, unlike compareNames and hashCode.
      return getName().equals(displayName);
   }

   // Constants
   // ----------------------------------------------------------------------
   /** Name of the virtual default group unique name in the contact list. */
   private static final String DEFAULT_NAME = "Default {3666D2F0-3B9D-4DA8-8EA7-1281CD063D4B}";
}
