package ObriLix;

/**
 * One OAuth parameter: a name and its value.
 */
public class OAuthParameter
{
  private String name;
  private String value;

  public OAuthParameter(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public boolean isSet()
  {
    return value != null;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
