package nn.pp.drvredir;

/**
 * A local drive offered for redirection, e.g. "D:" with its type as description.
 */
class Drive
{
	private String name, description;

	Drive(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	String getName()
	{
		return name;
	}

	String getNameAndDescription()
	{
		return description == null ? name : name + " " + description;
	}
}
