/*
 * Base for UI components: the input, update, paint and show hooks do nothing here, and each
 * component keeps a value and two soft-key labels that it mirrors into Menu.softKeys while it is
 * Menu.currentComponent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Component 
{
	public static int screenWidth = 128;
	public static int screenHeight = 143;

	public String[] labels = new String[2];
	public int value = 1;
	
	public void onKeyPressed(int k) 
	{
	}
	
	
	public void onKeyReleased(int k) 
	{
		
	}
	
	public void update(int frames) 
	{
			
	}
	
	public void paint(Graphics g) 
	{
			
	}

	public void onChar(int gameAction, int keyCode, char c) 
	{
		
	}
		
	public void onShow() 
	{
			
	}
	
	public final void setValue(int value) 
	{
		// Nothing is stored while Menu.softKeys is null.
		if (Menu.softKeys != null) 
		{
			this.value = value;
			if (this == Menu.currentComponent) 
			{
				Menu.softKeys.value = value;
			}
		}
	}

	public final void setLabel(String label, int id) 
	{
		if (Menu.softKeys != null) 
		{
			labels[id] = label;
			if (this == Menu.currentComponent) 
			{
				Menu.softKeys.setLabel(label, id);
			}
		}
	}
	
}
