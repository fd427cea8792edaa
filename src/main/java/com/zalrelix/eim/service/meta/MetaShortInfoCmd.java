/*
 * Decodes an incoming profile entry into fields, after the base class has read the 0x0A version
 * byte and called onReadFields. The entry is a short-length-prefixed record whose TLV block starts
 * at offset 47, with its length taken from the short at offset 45. Plain TLVs fill the name,
 * gender, age, country, email, city and age-band fields, and nested TLVs go to helper parsers for
 * interests, home, work, background and work details. The getters read those parsers and return
 * null, or -1 for int values, when a section was absent. Writing adds no fields, so an outgoing
 * body is only the version byte.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.util.exception.ByteUtil;
import com.zalrelix.eim.util.exception.ShortUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MetaShortInfoCmd extends MetaInfoRequestCmd
   {

// Instance Variables

   // base

   private String nick;
   private String firstName;
   private String lastName;
   private String comment;
   private String email;

   private String city;
   private boolean authorized;
   private boolean published;
   /**
    * Holds the three ints from TLVs 0x00AA, 0x00B4 and 0x00BE in that order, and stays null if the
    * entry was shorter than 47 bytes.
    */
   private int[]   ageBands;

   private int gender;

   private int  age;
   private int  countryCode;
   /**
    * comment, birthday, authorized and published have no TLV read here, and onReadFields resets
    * them on every parse.
    */
   private Date birthday;

   // Interests

   private TlvListCmd interests;

   // Home info

   private TagStringList      homeInfo;

   //Work info

   private TlvFieldsCmd  workInfo;

   private BackgroundInfo backgroundInfo;

   private UserInfoData   workDetails;

// Constructors

   public MetaShortInfoCmd(SnacPacket packet)
      { super(packet); }

   public MetaShortInfoCmd(int seqNum, int uin, String nick, String firstName, String lastName)
      {
      // The three-argument base constructor leaves ok false, so a locally built command reports
      // not ok.
      super(seqNum, MetaCommands.SHORT_INFO, uin);

      this.nick      = nick;
      this.firstName = firstName;
      this.lastName  = lastName;
      }

   // --------------------------------------------------------------------
   // Abstract method implementation
   // --------------------------------------------------------------------

   protected void onReadFields(InputStream in)
      throws IOException
      {
      // Read base fields

      int len = ShortUtil.readUnsignedShort(in);
      // A body under 47 bytes is skipped entirely, so every getter returns its default.
      if (len < 47) return; // At least 47 bytes are expected

      // readFully needs all len bytes. A shorter stream throws EOFException, which the base
      // constructor catches, leaving every field at its default.
      byte[] bytes = new byte[len];
      new DataInputStream(in).readFully(bytes);


      ByteBlock body = ByteBlock.wrap(bytes);
      // The slice's length comes from the short at offset 45, so a value of 20 there parses bytes
      // 47 through 66, and bytes before offset 45 are not read here.
      TlvBlock tlvs = TlvParser.parse(body.slice(47, ByteUtil.readShort(body, 45)));
      nick       = tlvs.getString( 0x0078); // Nick
      firstName  = tlvs.getString( 0x0064); // First
      lastName   = tlvs.getString(0x006E); // Last

      gender       = tlvs.getShort(0x0082); // Gender
      age          = tlvs.getInt  (0x012C); // Age

      countryCode = tlvs.getShort(0x017C);
      email       = tlvs.getString(0x0186);
      city        = tlvs.getString(0x00FA);

      ageBands = new int[] {0, 0, 0};
      ageBands[0] = tlvs.getInt(0x00AA);
      ageBands[1] = tlvs.getInt(0x00B4);
      ageBands[2] = tlvs.getInt(0x00BE);

      // Interests
      Tlv interestsTlv = tlvs.getTlv(0x008C);
      // Each nested section is built only when its TLV is present, which keeps the null field as
      // the getters' marker for an absent section.
      if (null != interestsTlv)
         {
         interests = new TlvListCmd();
         // The nested TLV's getCookie() bytes are handed to the helper's readTlvs, which fills the
         // helper's fields.
         interests.readTlvs(interestsTlv.getCookie());
         }

      // Home info
      Tlv homeTlv = tlvs.getTlv(0x00C8);
      if (null != homeTlv)
         {
         homeInfo = new TagStringList();
         homeInfo.readTlvs(homeTlv.getCookie());
         }

      //Work info
      Tlv workTlv = tlvs.getTlv(0x0096);
      if (null != workTlv)
         {
         workInfo = new TlvFieldsCmd();
         workInfo.readTlvs(workTlv.getCookie());
         }

      //Background info
      Tlv bgiTlv = tlvs.getTlv(0x00A0);
      if (null != bgiTlv)
         {
         backgroundInfo = new BackgroundInfo();
         backgroundInfo.readTlvs(bgiTlv.getCookie());
         }

      //More Work info
      Tlv userDataTlv = tlvs.getTlv(0x0118);
      if (null != userDataTlv)
         {
         workDetails = new UserInfoData();
         workDetails.readTlvs(userDataTlv.getCookie());
         }

      // These fields are reset to null and false after every parse.
      comment     = null;
      birthday    = null;
      authorized  = false;
      published   = false;
      }

   /**
    * Adds nothing after the version byte that writeBody writes.
    */
   protected void onWriteFields(OutputStream out)
      throws IOException
      { }

   // --------------------------------------------------------------------
   // Properties
   // --------------------------------------------------------------------

   public String getNick()
      { return nick; }

   public String getFirstName()
      { return firstName; }

   public String getLastName()
      { return lastName; }

   /**
    * Shows only the three name fields, followed by the base class's own text.
    */
   public String toString()
      {
      StringBuilder buf = new StringBuilder("MetaShortInfoCmd");
      buf.append(": nick=")
         .append(getNick())
         .append(" firstname=")
         .append(getFirstName())
         .append(" lastname=")
         .append(getLastName())
         .append(" in: ")
         .append(super.toString());
      return buf.toString();
      }

   public String getEmail()
      { return email; }

   public int getCountryCode()
      { return countryCode; }

   public boolean isAuthorized()
      { return authorized; }

   public boolean isPublished()
      { return published; }

   public int getGender()
      { return gender; }

   public int getAge()
      { return age; }

   public String getCity()
      { return city; }

   public Date getBirthday()
      { return birthday; }

   public int[] getAgeBands()
      { return ageBands; }

   public String getComment()
      { return comment; }

   /**
    * Returns null, not an empty array, when the interests TLV was missing.
    */
   public String[] getInterests()
      {
      if (null == interests) return null;
      return interests.getValues();
      }

   /**
    * Home values are looked up by tag, and these getters use 1 for city, 2 for address, 3 for fax,
    * 4 for phone and 5 for cell phone.
    */
   public String getHomeCity()
      {
      if (null == homeInfo) return null;
      return homeInfo.findValue(1);
      }

   public String getHomePhone()
      {
      if (null == homeInfo) return null;
      return homeInfo.findValue(4);
      }

   public String getHomeFax()
      {
      if (null == homeInfo) return null;
      return homeInfo.findValue(3);
      }

   public String getHomeAddress()
      {
      if (null == homeInfo) return null;
      return homeInfo.findValue(2);
      }

   public String getHomeCellPhone()
      {
      if (null == homeInfo) return null;
      return homeInfo.findValue(5);
      }

   /**
    * The work getters map the helper's generic fields as B city, C address, A position and D
    * phone, with intField as the code.
    */
   public String getWorkCity()
      {
      if (null == workInfo) return null;
      return workInfo.stringFieldB;
      }

   public String getWorkAddress()
      {
      if (null == workInfo) return null;
      return workInfo.stringFieldC;
      }

   public String getWorkPosition()
      {
      if (null == workInfo) return null;
      return workInfo.stringFieldA;
      }

   public String getWorkPhone()
      {
      if (null == workInfo) return null;
      return workInfo.stringFieldD;
      }

   /**
    * -1 marks a missing work section, so a code of -1 cannot be told apart from an absent one.
    */
   public int getWorkCode()
      {
      if (null == workInfo) return -1;
      return workInfo.intField;
      }

   /**
    * The background getters return null, or -1 for the code, when TLV 0x00A0 was absent.
    */
   public String getBackgroundSchool()
      {
      if (null == backgroundInfo) return null;
      return backgroundInfo.school;
      }

   public String getBackgroundSpecialty()
      {
      if (null == backgroundInfo) return null;
      return backgroundInfo.specialty;
      }

   public int getBackgroundCode()
      {
      if (null == backgroundInfo) return -1;
      return backgroundInfo.code;
      }

   /**
    * The work-detail getters map numbered fields: 170 city, 200 state, 180 zip, 190 country, 210
    * code, 110 website, 125 phone, 100 fax and 120 address.
    */
   public String getWorkDetailsCity()
      {
      if (null == workDetails) return null;
      return workDetails.field170;
      }

   public String getWorkDetailsState()
      {
      if (null == workDetails) return null;
      return workDetails.field200;
      }

   public String getWorkDetailsZip()
      {
      if (null == workDetails) return null;
      return workDetails.field180;
      }

   public String getWorkDetailsCountry()
      {
      if (null == workDetails) return null;
      return workDetails.field190;
      }

   public int getWorkDetailsCode()
      {
      if (null == workDetails) return -1;
      return workDetails.field210;
      }

   public String getWorkDetailsWebsite()
      {
      if (null == workDetails) return null;
      return workDetails.field110;
      }

   public String getWorkDetailsPhone()
      {
      if (null == workDetails) return null;
      return workDetails.field125;
      }

   public String getWorkDetailsFax()
      {
      if (null == workDetails) return null;
      return workDetails.field100;
      }

   /**
    * The industry value comes from the helper's defaultFlag, and -1 means no work-details section.
    */
   public int getWorkDetailsIndustry()
      {
      if (null == workDetails) return -1;
      return workDetails.defaultFlag;
      }

   public String getWorkDetailsAddress()
      {
      if (null == workDetails) return null;
      return workDetails.field120;
      }
   
   /**
    * The directory entry carries no home state, home zip, home page, languages, marital status,
    * origin, further email addresses, time zone, work department or company: these are null.
    */
   public String getHomeState()
      { return null; }

   public String getHomeZip()
      { return null; }

   public String getHomePage()
      { return null; }

   public int[] getLanguageCodes()
      { return null; }

   public Integer getMaritalStatusCode()
      { return null; }

   public String getOriginCity()
      { return null; }

   public String getOriginState()
      { return null; }

   public Integer getOriginCountryCode()
      { return null; }

   public String[] getOtherEmails()
      { return null; }

   public Integer getTimeZoneCode()
      { return null; }

   public String getWorkDepartment()
      { return null; }

   public String getWorkCompany()
      { return null; }
   }
