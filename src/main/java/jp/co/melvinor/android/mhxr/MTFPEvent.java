/*
 * Carries a named event with a fixed number of typed parameter slots. setParameter fills the
 * slots, and each typed getter checks the slot's integer code through getParameterType. On a
 * mismatch or an empty slot the getter logs an error and returns a default value. The parameter
 * classes are non-static inner classes, so one is created from an existing event, as in event.new
 * IntegerParameter(5).
 */
package jp.co.melvinor.android.mhxr;

public class MTFPEvent
{
  /**
   * Integer codes returned by getParameterType; Parameter.getType maps each ParameterType enum
   * value onto one of these.
   */
  public static int ParameterTypeUnknown = -1;
  public static int ParameterTypeBoolean = 0;
  public static int ParameterTypeInteger = 1;
  public static int ParameterTypeFloat = 2;
  public static int ParameterTypeString = 3;
  public static int ParameterTypeObject = 4;

  private static final String logTag = "MTFPEvent";
  private String eventName;
  private MTFPEvent.Parameter[] parameters;
  private int parameterCount;

  public MTFPEvent(String name, int count)
  {
    eventName = name;
    // Every slot starts null, and an index outside 0 to count-1 throws
    // ArrayIndexOutOfBoundsException in the getters and setParameter.
    parameters = new Parameter[count];
    parameterCount = count;
  }
  public int getParameterNum() {
    return parameterCount;
  }
  public int getParameterType(int index) {
    // An empty slot reports -1, so every typed getter treats it as a mismatch.
    return parameters[index] == null ? ParameterTypeUnknown : parameters[index].getType();
  }

  public boolean getBooleanParameter(int index)
  {
    // Example: if slot 0 holds an IntegerParameter of 5, getIntegerParameter(0) returns 5, while
    // getBooleanParameter(0) logs the error and returns false; the other getters fall back to 0,
    // 0.0F or null.
    boolean bool = false;
    if (getParameterType(index) == ParameterTypeBoolean)
      bool = ((BooleanParameter)parameters[index]).getParameter();
    else {
      MtDebug.error(logTag, "Invalid parameter type.");
    }
    return bool;
  }
  public int getIntegerParameter(int index) {
    int i = 0;
    if (getParameterType(index) == ParameterTypeInteger)
      i = ((IntegerParameter)parameters[index]).getParameter();
    else {
      MtDebug.error(logTag, "Invalid parameter type.");
    }
    return i;
  }
  public float getFloatParameter(int index) {
    float f = 0.0F;
    if (getParameterType(index) == ParameterTypeFloat)
      f = ((FloatParameter)parameters[index]).getParameter();
    else {
      MtDebug.error(logTag, "Invalid parameter type.");
    }
    return f;
  }
  public String getStringParameter(int index) {
    String str = null;
    if (getParameterType(index) == ParameterTypeString)
      str = ((StringParameter)parameters[index]).getParameter();
    else {
      MtDebug.error(logTag, "Invalid parameter type.");
    }
    return str;
  }
  public Object getObjectParameter(int index) {
    Object object = null;
    if (getParameterType(index) == ParameterTypeObject)
      object = ((ObjectParameter)parameters[index]).getParameter();
    else {
      MtDebug.error(logTag, "Invalid parameter type.");
    }
    return object;
  }

  public void setParameter(int index, MTFPEvent.Parameter parameter) {
    // Replaces whatever the slot held; passing null empties it, which makes its type read as
    // ParameterTypeUnknown.
    parameters[index] = parameter;
  }
  public String getEventName() {
    return eventName;
  }

  public enum ParameterType
  {
    BOOLEAN,
    INTEGER,
    FLOAT,
    STRING,
    OBJECT
  }

  public class BooleanParameter extends MTFPEvent.Parameter
  {
    private boolean value;

    public BooleanParameter(boolean value)
    {
      super(MTFPEvent.ParameterType.BOOLEAN);
      this.value = value;
    }

    public boolean getParameter() {
      return value;
    }
  }
  public class IntegerParameter extends MTFPEvent.Parameter {
    private int value;

    public IntegerParameter(int value) { super(MTFPEvent.ParameterType.INTEGER);
      this.value = value;
    }

    public int getParameter() {
      return value;
    }
  }
  public class FloatParameter extends MTFPEvent.Parameter {
    private float value;

    public FloatParameter(float value) { super(MTFPEvent.ParameterType.FLOAT);
      this.value = value;
    }

    public float getParameter() {
      return value;
    }
  }

  public class StringParameter extends MTFPEvent.Parameter {
    private String value;

    public StringParameter(String value) {
      super(MTFPEvent.ParameterType.STRING);
      this.value = value;
    }

    public String getParameter() {
      return value;
    }
  }

  public class ObjectParameter extends MTFPEvent.Parameter {
    private Object value;

    public ObjectParameter(Object value) { super(MTFPEvent.ParameterType.OBJECT);
      this.value = value;
    }

    public Object getParameter() {
      return value;
    }
  }

  public class Parameter
  {
    private MTFPEvent.ParameterType type;

    public Parameter(MTFPEvent.ParameterType type)
    {
      this.type = type;
    }

    /**
     * Converts the enum kind into the public integer code that the getters compare against.
     */
    public int getType() {
      switch (type) {
      case BOOLEAN:
        return MTFPEvent.ParameterTypeBoolean;
      case INTEGER:
        return MTFPEvent.ParameterTypeInteger;
      case FLOAT:
        return MTFPEvent.ParameterTypeFloat;
      case STRING:
        return MTFPEvent.ParameterTypeString;
      case OBJECT:
        return MTFPEvent.ParameterTypeObject;
      }

      return MTFPEvent.ParameterTypeUnknown;
    }
  }
}
