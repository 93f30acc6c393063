/*
 * Reads single user fields out of a Graph API profile reply held as a JSONObject. Each getter
 * except getAgeRange returns an empty string when its key is missing, printing the JSONException's
 * stack trace instead of throwing.
 */
package id.co.quavinia.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProfile
{
	private JSONObject json = null;
	
	/**
	 * Keeps a reference to the reply; every getter reads it again each time it is called.
	 */
	public FacebookProfile(JSONObject json)
	{
		super();
		this.json = json;
	}
	
	public String getId()
	{
		String tmp = "";

		try
		{
			// get(...).toString() turns a number or other value into text; a missing key throws
			// and leaves tmp empty.
			tmp = json.get("id").toString();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return tmp;
	}
	
	public String getName()
	{
		String tmp = "";
		
		try
		{
			tmp = json.get("name").toString();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return tmp;
	}
	
	public String getFirstName()
	{
		String tmp = "";
		
		try
		{
			tmp = json.get("first_name").toString();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return tmp;
	}
	
	public String getGender()
	{
		String tmp = "";
		
		try
		{
			tmp = json.getString("gender");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return tmp;
	}
	
	public String getBirthday()
	{
		String tmp = "";
		
		try
		{
			tmp = json.getString("birthday");
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return tmp;
	}
        
    public String getAgeRange()
    {
        String tmp = "";
        
        try
        {
            String min = "Undefined";
            String max = "Undefined";
            // A missing bound is written as Min or Max, and a missing age_range gives
            // Undefined-Undefined; for example min 21 with no max gives 21-Max.
            if (json.has("age_range"))
            {
                JSONObject range = json.getJSONObject("age_range");
                if (range.has("min"))
                {
                    min = range.getString("min");
                }
                else
                {
                    min = "Min";
                }
                if (range.has("max"))
                {
                    max = range.getString("max");
                }
                else
                {
                    max = "Max";
                }
            }
            
            tmp = min + "-" + max;
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return tmp;
    }

	public String getEmail()
	{
		String tmp= "";
		try
		{
			tmp= json.get("email").toString();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return tmp;
	}
}
