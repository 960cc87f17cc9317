/*
 * Name and value pair, held in public mutable fields set by the constructor.
 */
package pl.meldabex.wu.model;

public class ProfileInfoElement
{
    public String Name;
    public String Value;

    public ProfileInfoElement(String name, String value)
    {
        this.Name = name;
        this.Value = value;
    }
}
