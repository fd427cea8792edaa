package com.zalrelix.eim.model;

/**
 * Keeps an information that identifies a user:
 * its name, password and application name.
 */
public class EIMPropertiesIdent extends NameBase implements
   IEIMPropertiesIdent
{
   private final String password, applicationIdentify;

   /**
    * Used only when the application argument is null; an empty string is kept as given.
    */
   private static final String DEFAULT_APPLICATION = "ExampleChatApp";

   // Constructor and Initialization
   // ---------------------------------------------------------

   /**
    * Instantiates identification properties container with the default
    * application name.
    * @param name name of the user the object identifies
    * @param password user's account password
    */
   public EIMPropertiesIdent(final String name, final String password)
   {
      this(name, password, null);
   }

   /**
    * Instantiates identification properties container.
    * @param name name of the user the object identifies
    * @param password user's account password
    * @param application application identification string
    */
   public EIMPropertiesIdent(final String name, final String password,
      final String application)
   {
      // The name goes to NameBase first, so its checks run before the password is checked.
      super(name);

      // Only null is rejected; an empty password is accepted.
      if (null == password)
      {
         throw new NullPointerException("password");
      }
      this.password = password;
      applicationIdentify = (null != application ? application
         : DEFAULT_APPLICATION);
   }

   public final String getPassword()
   {
      return password;
   }

   public final String getApplicationIdentify()
   {
      return applicationIdentify;
   }

   // Overrides
   // --------------------------------------------------------------------------

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      // Only the application is appended; the password is not added here.
      return super.toString() + ", application=" + applicationIdentify;
   }
}
