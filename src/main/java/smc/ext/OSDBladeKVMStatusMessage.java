/*
 * Draws a chassis map. Each blade gets a number, a tall rectangle that is filled when the blade is
 * present and hollow otherwise, and a circle that is filled when the blade is present with KVM
 * enabled. The blades are laid out left to right, Interval pixels apart, with a CMM IP line below.
 * Every shape is drawn twice, first in black shifted one pixel up and left, then in the message
 * color, which gives a shadow. setBladeSystemEntity must be called before drawOSD, which reads the
 * blades from it.
 */
package smc.ext;

import com.supermicro.ipmi.blade.BladeEntity;
import com.supermicro.ipmi.blade.BladeSystemEntity;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class OSDBladeKVMStatusMessage extends OSDMessage{
	int beginX = 2; 
	int bladeNumberY = 15; 
	/**
	 * The vertical offsets chain from one another: number at 15, presence box at 25, KVM circle at
	 * 25 + 95 + 10 = 130, and IP text at 130 + 22 + 30 = 182.
	 */
	int bladePresentY = bladeNumberY+10;
	int bladePresentWidth = 22;
	int bladePresentHeight = 95;
	int bladeKVMSelectedY = bladePresentY+bladePresentHeight+10;
	int bladeKVMSelectedWidth = 22;
	int bladeKVMSelectedHeight = 22;
	int cmmMessageY = bladeKVMSelectedY+bladeKVMSelectedHeight+30;
	int Interval = 30;
	BladeSystemEntity bladeSystemEntity;
	String cmmIP;
	
	
	
	public OSDBladeKVMStatusMessage(){
		// Starts with empty text and a bold 20-point font, with the default green color. The text
		// itself is not drawn by this class.
		super("", 20);
		timeout = 5;
	}
	public void setBladeSystemEntity(BladeSystemEntity bladeSystemEntity){
		this.bladeSystemEntity = bladeSystemEntity;
	}
	public void setCmmIP(String ip){
		cmmIP = ip;
	}
	/**
	 * The width fits 14 columns (30 × 14 = 420) whatever the actual blade count. The height is 182
	 * + 10 = 192.
	 */
	public Dimension getDrawDimension(Graphics g){
		return new Dimension(Interval*14, cmmMessageY+10);
	}
	public void drawOSD(Graphics g, int x, int y){
		BladeEntity[] blades = bladeSystemEntity.getBlades();
		g.setFont(font);
		
		// Each column's left edge is x + 2 + 30 × i. For example, the third blade (i = 2) is drawn
		// at x + 62 and labelled 3.
		for(int i=0; i<blades.length; i++){//there is Interval between two blade
			//blade number
			g.setColor(Color.BLACK);
			g.drawString(""+(i+1), x+beginX+Interval*i-1, y+bladeNumberY-1);
			g.setColor(color);
			g.drawString(""+(i+1), x+beginX+Interval*i, y+bladeNumberY);
			
			// Any positive present value counts as present. Zero or a negative value draws only
			// the outline.
			if(blades[i].getPresent() > 0){//fill a small rectangle about blade present
				g.setColor(Color.BLACK);
				g.fillRect(x+beginX+Interval*i-1, y+bladePresentY-1, bladePresentWidth, bladePresentHeight);
				g.setColor(color);
				g.fillRect(x+beginX+Interval*i, y+bladePresentY, bladePresentWidth, bladePresentHeight);
			}else{
				g.setColor(Color.BLACK);
				g.drawRect(x+beginX+Interval*i-1, y+bladePresentY-1, bladePresentWidth, bladePresentHeight);
				g.setColor(color);
				g.drawRect(x+beginX+Interval*i, y+bladePresentY, bladePresentWidth, bladePresentHeight);
			}
			
			// The circle is filled only when both conditions hold. An absent blade shows a hollow
			// circle even if its KVM flag is 1.
			if(blades[i].getPresent() > 0 && blades[i].getKvmEnable() == 1){//fill a coin-like image
				g.setColor(Color.BLACK);
				g.fillOval(x+beginX+Interval*i-1, y+bladeKVMSelectedY-1, bladeKVMSelectedWidth, bladeKVMSelectedHeight);
				g.setColor(color);
				g.fillOval(x+beginX+Interval*i, y+bladeKVMSelectedY, bladeKVMSelectedWidth, bladeKVMSelectedHeight);
			}else{
				g.setColor(Color.BLACK);
				g.drawOval(x+beginX+Interval*i-1, y+bladeKVMSelectedY-1, bladeKVMSelectedWidth, bladeKVMSelectedHeight);
				g.setColor(color);
				g.drawOval(x+beginX+Interval*i, y+bladeKVMSelectedY, bladeKVMSelectedWidth, bladeKVMSelectedHeight);
			}
		}
		g.setColor(Color.BLACK);
		g.drawString("CMM IP: "+cmmIP, x+beginX-1, y+cmmMessageY-1);
		g.setColor(color);
		g.drawString("CMM IP: "+cmmIP, x+beginX, y+cmmMessageY);
	}
}
