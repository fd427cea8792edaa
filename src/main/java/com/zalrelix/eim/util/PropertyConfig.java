/*
 * Typed configuration: the constructor's map gives each known key a default value, and the runtime
 * class of that default fixes the type the key accepts. Loading a properties file parses the text
 * of each known key into that same type, passes it through the overridable convertValue hook and
 * replaces the current value; unknown keys are logged and skipped. The typed getters return a
 * value only when its class is exactly the requested one.
 */
package com.zalrelix.eim.util;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyConfig implements PropertySource
{
  /**
   * Maps each key to its current typed value. A key whose value is null counts as unknown during
   * loading.
   */
  private final Map values; //Object
  public PropertyConfig(Map typedParameters)
  {
    this(null,typedParameters);
  }
  public PropertyConfig(File defaultFile,Map typedParameters)
  {
    // The caller's map is copied, so later loads do not change it. Because loadFile runs here, a
    // subclass's convertValue override is reached before the subclass's own fields are
    // initialized.
    values = new HashMap(typedParameters);
    if(null != defaultFile)
      loadFile(defaultFile);
  } //ctor
  /**
   * Can be called again after construction; each file only overrides the keys it names, so later
   * files win. A missing file leaves every value as it is, and so does an unreadable one, because
   * the loader's false result is not checked and the empty Properties yields no names.
   */
  protected final void loadFile(File file)
  {
    if(null == file)
      throw new NullPointerException("file");
    if(false == file.exists())
    {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.GLOBAL,"Properties file does not exist : "+file);
      return;
    }
    Properties props = new Properties();
    PropertiesIo.loadFromFile(file,props);
    for(Enumeration enu = props.propertyNames(); enu.hasMoreElements();)
    {
      String paramName = (String) enu.nextElement();
      Object typedValue = values.get(paramName);
      if(null != typedValue)
      {
        // Text that cannot be parsed comes back as the old value, so the default survives. A null
        // from convertValue also keeps the previous value.
        Object newValue = parseValue(props.getProperty(paramName), typedValue);
        newValue = convertValue(paramName,newValue);
        if(null != newValue)
          values.put(paramName,newValue);
      } //set new
      else
      {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,"Unknown property "+paramName);
      }
    } //for
  } //loadFile

  protected Object convertValue(String name, Object value)
  {
    return value;//hook for subclasses
  }

  //Facility
  public String getString(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (String) getTyped(parameter,String.class);
  }
  public boolean getBoolean(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return ((Boolean) getTyped(parameter,Boolean.class)).booleanValue();
  } //getBoolean
  public byte getByte(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return ((Byte) getTyped(parameter,Byte.class)).byteValue();
  } //getByte
  public int getInt(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return ((Integer) getTyped(parameter,Integer.class)).intValue();
  }//getInt
  public long getLong(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return ((Long) getTyped(parameter,Long.class)).longValue();
  }//getLong

  public File getFile(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (File) getTyped(parameter,File.class);
  } //getFile
  public URL getUrl(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (URL) getTyped(parameter,URL.class);
  }
  public URL[] getUrls(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (URL[]) getTyped(parameter,URL[].class);
  }
  public Dimension getDimension(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (Dimension) getTyped(parameter,Dimension.class);
  }
  public String[] getStrings(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (String[]) getTyped(parameter,String[].class);
  }
  public EIMTypePicture[] getPictures(String parameter) throws IllegalArgumentException,ClassCastException
  {
    return (EIMTypePicture[]) getTyped(parameter,EIMTypePicture[].class);
  }
  public Color getColor(String name)
  {
    return (Color) getTyped(name,Color.class);
  } //getColor

  /**
   * The check is on the exact class, so a value of a subclass of the requested type is refused
   * with ClassCastException. A missing or null value gives IllegalArgumentException.
   */
  private final Object getTyped(String parameter,final Class cls) throws IllegalArgumentException
  {
    Object obj = values.get(parameter);
    if(null == obj)
      throw new IllegalArgumentException("Cannot find a property: "+parameter);
    Class objClass = obj.getClass();
    if(false == objClass.equals(cls))
      throw new ClassCastException("Invalid type of property '"+parameter+"' expected='"+cls+"' real='"+objClass+'\'');
    return obj;
  } //getTyped

  /**
   * Chooses a parser by the type of typedValue. A null text returns typedValue unchanged, and a
   * parse failure is logged and also returns it. A default of any type not listed throws
   * IllegalArgumentException, which escapes loadFile and the constructor.
   */
  final private static Object parseValue(String stringValue,Object typedValue)
  {
    Object val = typedValue;
    if(null != stringValue)
    {
      if(typedValue instanceof Integer)
      {
        try
        {
          val = Integer.parseInt(stringValue);
        }
        catch (NumberFormatException ignore)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property: "+ignore.toString());
        }
      } //int
      else if (typedValue instanceof Long)
      {
        try
        {
          val = Long.parseLong(stringValue);
        }
        catch (NumberFormatException ignore)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property: "+ignore.toString());
        }
      } //long
     else if (typedValue instanceof Boolean)
      {
         // Only "true" or "false", in any letter case, are accepted. Any other text keeps the old
         // value without a log entry.
         if(stringValue.equalsIgnoreCase("false"))
           val = Boolean.FALSE;
         else if(stringValue.equalsIgnoreCase("true"))
           val = Boolean.TRUE;
      } //bool
      else if (typedValue instanceof Byte)
      {
        try
        {
          val = Byte.parseByte(stringValue);
        }
        catch (NumberFormatException ignore)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property: "+ignore.toString());
        }
      }
      else if(typedValue instanceof File)
      {
        try
        {
          val = new File(stringValue);
        }
        catch(Exception dothfolder)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property: "+dothfolder.toString());
        }
      } //File
      else if(typedValue instanceof URL)
      {
        try
        {
          val = new URL(stringValue);
        }
        catch(MalformedURLException dothfolder)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property: "+dothfolder.toString());
        }
      } //URL
      else if(typedValue instanceof URL[])
      {
        try
        {
          // Splits on plain commas with no trimming. If any piece is not a valid URL, the whole
          // list is rejected and the old array kept.
          String[] vals = stringValue.split(",");
          URL[] urls = new URL[vals.length];
          for(int urlindex = 0; urlindex < vals.length; ++urlindex)
            urls[urlindex] = new URL(vals[urlindex]);
          val = urls;
        }
        catch(MalformedURLException dothfolder)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property: "+stringValue+": "+dothfolder.toString());
        }
      } //URL multiple
      else if(typedValue instanceof Dimension)
      {
        try
        {
          String[] defVal = stringValue.split(",");
          // Expects "width,height", e.g. "640,480" gives Dimension(640, 480). A single number
          // fails on the missing second part, and the failure is logged.
          val = new Dimension(Integer.parseInt(defVal[0]),Integer.parseInt(defVal[1]));
        }
        catch(Exception dothfolder)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property '"+stringValue+"': "+dothfolder.toString());
        }
      } //Dimension
      else if(typedValue instanceof String[])
      {
        // The default array's length is passed only as a capacity hint, not as a limit.
        String[] vals = splitValues(stringValue,((String[]) typedValue).length);
        if(null != vals)
          val = vals;
      } //String. multple
      else if(typedValue instanceof Color)
      {
        try
        {
          // Color.decode reads the text as an integer in decimal, hex ("0x" or "#") or octal form,
          // e.g. "#FF0000" is red.
          val = Color.decode(stringValue);
        }
        catch(Exception badColor)
        {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property '"+stringValue+"': "+badColor.toString());
        }
      } //color
      else if(typedValue instanceof EIMTypePicture[])
      {
        String[] vals = splitValues(stringValue,((EIMTypePicture[]) typedValue).length);
        if(null != vals)
        {
          try
          {
            EIMTypePicture[] typedPics = new EIMTypePicture[vals.length];
            for(int ntpos = 0; ntpos < vals.length; ++ntpos)
            {
              // One bad entry rejects the whole list and keeps the old array.
              typedPics[ntpos] = EIMTypePicture.fromFormat(vals[ntpos]);
            }
            val = typedPics;
          }
          catch(Exception ex)
          {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,"Cannot parse property '"+stringValue+"': "+ex.toString());
          }
        }
      } //pictures
      else if(typedValue instanceof String)
       val = stringValue;
       else
      throw new IllegalArgumentException("Unsupported type: "+typedValue);
    }
    return val;
  } //parseValue

  private final static Pattern csvSplitPattern = Pattern.compile("",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
  /**
   * Collects one value per match: group 4 when it matched, otherwise group 2, and empty values are
   * dropped. maxValues only sizes the list. If nothing is collected, the whole input comes back as
   * a single element, so the array is never zero-length.
   */
  final public static String[] splitValues(String value,int maxValues)
  {
    Matcher crlfPatternMatcher = csvSplitPattern.matcher(value);
    ArrayList vals = new ArrayList(maxValues>0?maxValues:4);
    while (crlfPatternMatcher.find())
    {
      String quotedValue = crlfPatternMatcher.group(2);
      String plainValue = crlfPatternMatcher.group(4);
      String val = plainValue!=null?plainValue:quotedValue;
      if(val.length() > 0)
        vals.add(val);
    } //while
    return vals.size()>0?((String[]) vals.toArray(new String[vals.size()])):new String[]{value};
  } //	splitValues

  //Debugging support
  public String toString()
  {
    // Dumps the current values map for debugging.
    return DbgEx.toString(null,values,0);
  } //toString
} //PropertyConfig
