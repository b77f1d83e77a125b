/*
 * Immutable pair of an action type and a float value; toString labels it ActionTypeRecord and
 * prints both fields.
 */
package app.face.core;

public final class ActionRecord
{
	public final Integer actionType;
	public final Float value;

	public ActionRecord(Integer actionType, Float actionValue)
	{
		this.actionType = actionType;
		this.value = actionValue;
	}

	@Override
	public String toString()
	{
		return "ActionTypeRecord{" +
				"actionType=" + actionType +
				", actionValue=" + value +
				'}';
	}


}
