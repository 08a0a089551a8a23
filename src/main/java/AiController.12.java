import javax.microedition.lcdui.Graphics;

public final class AiController implements Renderable {
	public Level world;
	public String[] messages= new String[0];
	public byte direction2= (byte) 1;
	public byte maxSpeed =5;
	public static int[][][] eventQueue= new int[10][0][2];
	public static int[][] mapData;
	private int stage =0;
	public Font bgImages;
	public boolean paused= false;
	public Camera camera;
	private Font fontNormal;
	private Font digitFont;
	private String firstLine;
	public boolean blocked2 =false;
	public byte direction3;
	public byte columnCount = 4;
	public byte mode = columnCount;
	private Font arrowImages;
	public int centerX =0;
	public int baseY= 0;
	private int phase=0;
	private int backgroundColor= 0xff000000;
	/** frame counter of the current phase */
	private int stageTimer= 0;
	public static byte[] bytesCache;
	public static byte[][][] digitShapes; 
	/** x offset added to effect coordinates */
	private static int offsetX;
	/** y offset added to effect coordinates */
	private static int offsetY;
	/** active effects: [0] type, [1] remaining frames, then type-specific values */
	private static int[][] effectQueue;
	private static int[] colors;
	
	private Transition dialog;
	private String smsCommand,smsExpected;
	private int textScroll;
	private String helpText;
	private int helpTextWidth;
	
	private void paintPhase(Graphics g) {	
		int drawTargetSize= -1;
		boolean valve =false;
		boolean showText =false;
		int arrowGap= -1;
		switch (phase) {
			case 1:
				if(stageTimer<5 ) drawTargetSize =30;
				else if(stageTimer ==5 ) drawTargetSize =25;
				else if(stageTimer ==6 ) drawTargetSize =18;
				else if(stageTimer <15 ) drawTargetSize =8;
				else if(stageTimer ==15 ) drawTargetSize =20;
				else if(stageTimer ==16 ) drawTargetSize =80;
				else if(stageTimer ==17 ) drawTargetSize =320;
				else if(stageTimer ==18 ){ 
					stageTimer =0;
					phase =4; 
					camera.following = false;
					backgroundColor = 0xff111111;
					drawTargetSize =-1; 
					
					camera.setStart(0, GameData.screenHeight >>2);
					camera.setTarget(GameData.screenWidth, GameData.screenHeight >>1);
					for(int k=world.groups[5].length -1; k>= 0; k--)
						world.resetMember(5, k);
					for(int k=world.groups[9].length -1; k>= 0; k--)
						world.resetMember(9, k);
					for(int k=world.groups[6].length -1; k>= 0; k--)
						world.resetMember(6, k);
					for(int k=world.groups[2].length -1; k>= 0; k--)
						world.resetMember(2, k);
					for(int k=world.groups[0].length -1; k>= 0; k--)
						world.resetMember(0, k);
				}
				stageTimer++;
			break;
			/* arrows slide in */
			case 2:
				valve = stage ==9;
				if(stageTimer==0){ 
					arrowGap =0;
				}else if(stageTimer==1){ 
					arrowGap =16;
				}else if(stageTimer==2){ 
					arrowGap =40;
				}else if(stageTimer ==3){
					arrowGap =camera.width >>1;
				}else if(stageTimer <=60){
					arrowGap =camera.width >>1;
				}else if(stageTimer >60){
					// Leaves before the increment, so phase 3 starts at 0.
					stageTimer =0;
					phase =3;
					break;
				}
				stageTimer ++;
			break;
			/* arrows stay, text blinks */
			case 3:
				valve = stage ==9;
				arrowGap =camera.width >>1;
				showText = true;
				stageTimer++;
			break;
			/* wait 50 frames, then back to phase 2 */
			case 4:
				valve = true;
				if(stageTimer ==10) ;
				else if(stageTimer ==11){
				} else if(stageTimer ==12);
				else if(stageTimer ==13) ;
				else if(stageTimer ==14);
				else if(stageTimer ==15);
				else if(stageTimer <50);
				else {
					// The increment below also runs here, so phase 2 starts at 1 and skips the
					// zero arrow gap.
					stageTimer =0;
					phase =2;
				}
				stageTimer++;
			break;
		}
		if(valve){
			// Every 20 frames, 30 streaks with 100 frames of life are spawned one to two screen
			// widths to the right, at random heights.
			if(ArrayUtil.frameCounter % 20== 0)
				for(int k=0;k<30;k++)
					addEffect(new int[]{5, 100,
							ArrayUtil.randomRange(camera.width,camera.width<<1), ArrayUtil.randomRange(0,camera.height),
							ArrayUtil.randomRange(-10,-10),0});
			drawEffects(g);
		}
		
		ArrayUtil.fillRect(g, 0,0,GameData.screenWidth, GameData.screenHeight,0xff000000);
		if(drawTargetSize>=0){
			int k = offsetX + (camera.originX() );
			int i = offsetY + (camera.originY() );
			ArrayUtil.fillArc(g, k, i ,drawTargetSize ,drawTargetSize, 0,360,-1);
		}
		if(arrowGap>=0){
			ArrayUtil.drawImage(g, arrowImages.images[0], camera.left +arrowGap-
					arrowImages.images[0].getWidth(), camera.top +(camera.height -arrowImages.images[0].getHeight() >>1), 0);
			ArrayUtil.drawImage(g, arrowImages.images[1], camera.left +camera.width -arrowGap,
					camera.top +(camera.height -arrowImages.images[0].getHeight() >>1), 0);
		}
		// Blinks the text, shown on 2 of every 4 frames.
		if(showText && stageTimer%4>1 && firstLine!=null)
			ArrayUtil.drawTextBox(g, firstLine,
					-1,(0x000000ff)|0xff<<24,
					camera.left, camera.top, camera.width, camera.height, 256, 33);
	}

	private static void setOrigin(int x, int y){
		offsetX= x;
		offsetY = y;
	}
	private static void clearEffects() {
		effectQueue = new int[0][];
	}
	private static void addEffect(int[] effect){
		int i =effectQueue.length;
		effectQueue = ArrayUtil.resize(effectQueue, i, 1);
		effectQueue[i] = effect;
	}
	private void drawEffects(Graphics g){
		for(int i=effectQueue.length-1;i>=0;i--){
			int[] temp = effectQueue[i];
			// Effects are walked from the end so that removing one by index does not skip the
			// next. One is dropped only once its frame count reaches 0 and the game is not frozen.
			if(!GameData.frozen && temp[1]<=0){
				effectQueue = ArrayUtil.resize(effectQueue, i, -1);
				continue;
			}
			switch(temp[0]){
				case 0:
					// Needs a frame count from 1 to colors.length, so the colour index stays in
					// range.
					ArrayUtil.drawLine(g, offsetX +temp[2], offsetY +temp[3],offsetX +temp[4], offsetY +temp[5], colors[temp[1]-1]);
				break;
				case 1:
					for(int n=1;n>=0;n--)
						ArrayUtil.drawZigzag(g, offsetX +temp[2], offsetY +temp[3],
								offsetX +temp[4], offsetY +temp[5],
								7, 12, 5, colors[colors.length -temp[1]]);
				break;
				case 2:
					for(int n=1;n>=0;n--)
						ArrayUtil.drawZigzag(g, offsetX +temp[2], offsetY +temp[3],offsetX +temp[4], offsetY +temp[5], 7, 12, 3, colors[0]);
				break;
				case 3: {
					int k = offsetX +temp[2];
					int y = offsetY +temp[3];
					// Needs a frame count from 1 to 4, giving shapes 3 down to 0.
					int shape = 4 -temp[1];
					byte[][] d =  digitShapes[shape];
					for(int n=0;n<bytesCache.length;n++){
						ArrayUtil.drawZigzag(g, k+ d[bytesCache[n]][0], y +d[bytesCache[n]][1],
								k+ d[bytesCache[(n+1)%10]%5][0], y +d[bytesCache[(n+1)%10]%5][1],
								3, 5,3, 0x0FFFFFFF);
					}
				break;
				}
				case 4: {
					String sign=(temp[6]>0)?";":(temp[6]<0?":":"");
					int t= camera.toScreenX(temp[3]);
					// Moves the number up 3 units on every frame it is drawn.
					int s= camera.toScreenY(temp[4]-=3);
					ArrayUtil.drawFontText(g, temp[5]==0?digitFont:fontNormal, '0',1, sign+temp[2], t,  s);
				break;
				}
				case 5:
					temp[2] += temp[4];
					temp[3] += temp[5];
					// A streak draws a trail of its own x speed only when faster than -15, and is
					// grey when slower than -5.
					ArrayUtil.drawLine(g, offsetX +temp[2], offsetY +temp[3], offsetX +temp[2]+(temp[4]<-15? temp[4]:0), offsetY +temp[3], temp[4]>-5?-10066330:-1);
					
					// Removed once it passes the camera edge in its direction of travel.
					if(temp[4]<0 && temp[2] < camera.boundLeft || temp[4]>0 && temp[2] >camera.left +camera.width
						|| temp[5]<0 && temp[3] < camera.top || temp[5]>0 && temp[3] >camera.top +camera.height)
						effectQueue = ArrayUtil.resize(effectQueue, i, -1);
				break;
				case 6:
					for(int n=2;n>=0;n--)
						ArrayUtil.drawZigzag(g, offsetX +temp[2]+(n*3), offsetY +temp[3],offsetX +temp[4]+(n*3), offsetY +temp[5], 7, 12, 10, 0x0FFFFFFF);
				break;
			}

			temp[1]--;
		}
	}
	/** prepares the SMS command and the dialog text for the given message number */
	private final void sendSms(int smsNO) {
		new SmsInfo(ArrayUtil.app);
		String[] serviceNOandText = SmsInfo.entry(2);
		smsCommand =serviceNOandText[0];
		smsExpected =serviceNOandText[1];
		
		String[] txt = ArrayUtil.split(ArrayUtil.readPak("/s.pak", 0), '\n');
		("txt.len="+txt.length+"/smsNO="+smsExpected).toString();
		smsCommand =smsCommand+" "
				+ txt[2]+" "+ txt[5]
	    		+" "+ SmsInfo.productCode()+" "+ SmsInfo.channelCode()
	    		+" "+ SmsInfo.versionCode()
	    		+" "+ SmsInfo.userCode()+" "+ SmsInfo.extraCode()
	    		+" ";
		// Leaves a 24-pixel margin on every side.
		dialog = new Transition(0, GameData.screenWidth
               -24 -24,
				GameData.screenHeight
               -24 -24, 0xffffffff,0,0,2);
		switch(smsNO){
			case 0:
			    smsCommand = smsCommand+ txt[3]+
						((stage <10)?" 0":" ")+stage;
			    byte sent;
			    // Reads the stored number of messages already sent. With 1 sent, the text shows 1
			    // sent and 1 still to send.
			    if((sent= pollKey(3))>0 && sent<2){
				 dialog.setText("\u60a8\u5df2\u53d1\u9001"+sent
						+"\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001"+(2-sent)
						+"\u6761\u77ed\u4fe1\uff0c\u7ee7\u7eed\u53d1\u9001\uff1f");
			    } else if(sent==0)
				 dialog.setText(txt[0]);
		    break;
			case 1:
				 smsCommand = smsCommand+ txt[4]
		            +" 01";
				dialog.setText(txt[1]);
			break;
		}
		smsCommand = smsCommand+ " "+ txt[5];
		("smsCommand="+smsCommand).toString();
		for(int i=txt.length-1; i>=0; i--)
			txt[i] = null;
	}
	private final int pollSmsResult(){
		// When sending fails, this falls through, so the keys are cleared and 0 is returned.
		if(dialog.isReady() && GameData.isKeyPressed(0x00010000)){
			if(ArrayUtil.sendMessage(smsCommand,
				smsExpected)==1)
				return 1;
		} else if(GameData.isKeyPressed(0x00020000))
			return 2;
	 	GameData.clearKeys();

		return 0;
	}
	private final void drawDialog(Graphics g){
		GameData.clearScreen(g, 0x00000000);
		dialog.paint(g, 0,0, 
				GameData.screenWidth, GameData.screenHeight,
				Graphics.VCENTER |Graphics.HCENTER);
	}
	private final void loadHelpText(){
		helpText = ArrayUtil.toText(ArrayUtil.readPak("/s.pak", 3));
		helpTextWidth = ArrayUtil.textWidth(helpText);
	}
	private final void resetTextScroll(){
		textScroll = 0;
	}
	private final void drawScrollingText(Graphics g){
		// Starts at the right edge and moves 1 pixel left per frame. It stops after screenWidth
		// plus the text width, once the text has fully left the screen.
		if(textScroll < GameData.screenWidth + helpTextWidth){
		ArrayUtil.drawString(g, helpText, GameData.screenWidth -textScroll, GameData.screenHeight -
			ArrayUtil.fontHeight, -1, 0, 0);
			textScroll++;
		}

	}
	private static byte pollKey(int gameKey){
		// Leaves store 0 open. configureKeys writes to it without opening it and then closes it.
		GameData.openStore(0);
		return GameData.readByte(gameKey);
	}
	private static void configureKeys(int keyCode, int aggressionFreq){
		GameData.writeByte(
			keyCode,
			aggressionFreq);
		GameData.closeStore(0);
	}
}
