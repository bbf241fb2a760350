/*
 * A number-matching minigame screen with eight flower items that start in home slots and up to
 * five target slots where items rest showing a digit from 1 to 9. Pressing the matching numeric
 * key while an item rests at its target moves the progress bar up one step and starts a three-step
 * feedback countdown on that slot. onEnter loads the layout rectangles and sprite metrics and
 * enters the main state; an event with type 16 and key 87 then starts play. Two repeating timers
 * post type 39 events with keys 0x64 and 0xC8 that score active slots, shrink the bar and count
 * feedback down. computeBounds animates items each frame and paint draws by state; a bar at zero
 * or no active feedback left switches to the continue state, which raises the level.
 */
import javax.microedition.lcdui.Graphics;

public final class NumberMatchScreen extends Screen
{
	 /**
	  * ST_NONE is only used as a starting value so that the first setState(ST_MAIN) is not
	  * swallowed by the duplicate-call check.
	  */
	 private final static int ST_NONE			= -1;	//没有游戏状态
	 private final static int ST_MAIN 			= 0;  	//游戏主菜单状态
	 private final static int ST_PLAY  			= 1;  	//游戏中
	 private final static int ST_CONTINUE 		= 2;  	//过关状态
	/**
	 * Timer ids returned by the schedule calls in onBeginPlay; onReset cancels all three.
	 */
	private int hammerTimerId;

	private int gameTimerId;
	
	private int bonusTimerId;
	

	//渐变效果
	private static final int FADE_FRAME_COUNT 		= 2;			//累积的次数
	
	//动画效果
	private static final int ANIM_FRAME_COUNT		= 8;			//累积的次数

	/**
	 * Eight items share the nine digits 1 to 9, so at least one digit is always unused, which
	 * pickFreeNumber relies on.
	 */
	private static final int NUMBER_SLOTS = 8;
	private static final int TARGET_SLOTS = 5;
	
	/** This to know which slot each item is assigned to. */
	private int[][] itemStates = new int[NUMBER_SLOTS][10];
	/**
	 * Column indices into each itemStates row. X and Y hold the current pixel position. TARGET
	 * keeps the last slot after release so the return animation knows its start point, while
	 * TARGET_NUM is reset to -1.
	 */
	private static final int ITEM_FIELD_X = 0;
	private static final int ITEM_FIELD_Y = 1;
	private static final int ITEM_FIELD_HOME = 2;
	private static final int ITEM_FIELD_TARGET = 3;	
	private static final int ITEM_FIELD_STATE = 4;  //0:normal, 1:moving (to the target), 2 (to home)
	/**
	 * FRAME counts animation steps from 0 to 5; step 6 ends the move.
	 */
	private static final int ITEM_FIELD_FRAME = 5;
	private static final int ITEM_FIELD_FLOWER_TYPE	= 6;
	private static final int ITEM_FIELD_FLOWER_COLOR = 7;
	private static final int ITEM_FIELD_NUMBER = 8;
	private static final int ITEM_FIELD_TARGET_NUM = 9;	

	private static final int STATE_NORMAL  = 0;
	private static final int STATE_MOVING_TO_TARGET  = 1;
	private static final int STATE_MOVING_TO_HOME  = 2;
	
	/**
	 * A match sets feedback to 3 and each per-slot event lowers it by one, so 1 to 3 mean active
	 * and 0 means none.
	 */
	private static final int STATE_FEEDBACK_NONE = 0;
	private static final int STATE_FEEDBACK_RIGHT_COMBO = 3;
	
	/** For each target slot, this is the index of the item assigned. */
	private int[][] slotStates = new int[TARGET_SLOTS][3];
	/**
	 * SLOT_FIELD_TIME counts 0.2 s ticks up to tickInterval; SLOT_FIELD_INDEX is -1 for an empty
	 * slot.
	 */
	private static final int SLOT_FIELD_INDEX = 0; // Index of the item assigned to that slot.
	private static final int SLOT_FIELD_TIME = 1; 
	private static final int SLOT_FIELD_FEEDBACK = 2;
	
	/** Each slot's positional information maps each of the slot to a position in real screen.*/
	private Rect[]  targetSlots;
	/**
	 * homeSlots has one rectangle per item, indexed by ITEM_FIELD_HOME.
	 */
	private Rect[]  homeSlots;
	
	/*background info*/
	private int[][][] bgPositions = new int[4][8][2];
	/*background info*/
	
	/*For info in level: x,y,box_x,box_y,box_w,box_h,type,frame,frame_w,frame_h,line_x,line_y*/
	private int[][][] spriteData = new int[4][4][12];
	/**
	 * Resource ids passed to decodeEntry, one per flower type, that is, one per first index of
	 * spriteData.
	 */
	private int[] spriteTypes = {82,83,84,85};
	/*For info in level*/
		
	private int[] hudValues = new int[9];
	/**
	 * HUD_X is the bar position. It grows by one per match up to HUD_END and shrinks on timer
	 * ticks; HUD_B_X and HUD_FLASH_X move with it.
	 */
	private static final int HUD_X = 0;
	private static final int HUD_Y = 1;
	private static final int HUD_B_X = 2;
	private static final int HUD_B_Y = 3;
	private static final int HUD_FLASH_X = 4;
	private static final int HUD_FLASH_Y = 5;
	private static final int HUD_FLASH_W = 6;
	private static final int HUD_CLIP = 7;	
	private static final int HUD_END = 8;	
	
	/**
	 * frameTick counts computeBounds calls during play; animation advances once every
	 * ANIM_FRAME_COUNT calls.
	 */
	private int state,frameTick;
	private int level;

	//(Level 0:3 seconds, Level 1:2 seconds, Level 2:1 second)
	private final static int[] levelDurations = { 3000, 2000, 1000 };

	 /**
	  * comboCounter counts 1 s ticks that have any active feedback; every 10 such ticks raise
	  * comboIndex, capped at 2, which selects multiplier 1, 2 or 4.
	  */
	 private int comboIndex;
	 private int comboCounter;
	 private int[] scoreMultipliers= {1,2,4};
	 /**
	  * While false, adjustProgress(false) does nothing. A match clears it and the 1 s tick sets it
	  * only after its own shrink call, so the first shrink after a match is skipped.
	  */
	 private boolean releasePending;
	 private int tickCount = 0;
	 /**
	  * Number of 0.2 s ticks between per-slot events, i.e. duration/200; level 0 gives 3000/200 =
	  * 15 ticks.
	  */
	 private int tickInterval;
	 
   /**
     *游戏相关资源的初始化
     */		
	public final void onEnter()
	{
		// Sound 10 stays loaded until onReset unloads it.
		AudioPlayer.preload(10, (byte) 0);
		//set collision area
		int rectIndex = 1;
		// Entry 0 of resource 86 gives the screen bounds; elements 1 to 4 of each decoded entry go
		// to the Rect constructor.
		int[] dataRect = Cleanup.decodeEntry(86,0,0);
		bounds = new Rect(dataRect[1], dataRect[2], dataRect[3],dataRect[4]);

		// Entries 1 to 5 fill targetSlots and 6 to 13 fill homeSlots, because rectIndex keeps
		// counting across both loops.
		targetSlots = new Rect[TARGET_SLOTS];
		for (int i = 0; i < targetSlots.length; i++)
		{
			dataRect = Cleanup.decodeEntry(86,0,rectIndex++);
			targetSlots[i] = new Rect(dataRect[1], dataRect[2], dataRect[3],dataRect[4]);
		}
		homeSlots = new Rect[NUMBER_SLOTS];
		for (int i = 0; i < homeSlots.length; i++)
		{
			dataRect = Cleanup.decodeEntry(86,0,rectIndex++);
			homeSlots[i] = new Rect(dataRect[1], dataRect[2], dataRect[3],dataRect[4]);
		}	
		level = 0;
		
		//set flower position
		for(int j = 0; j<4; j++)
		{
			for(int i=0;i<4;i++)
			{
				// Each flower type j and color i reads three entries. Entry 0 gives the draw
				// offset and image id (fields 0, 1, 6 to 9), entry 1 the digit box (fields 2 to
				// 5), and entry 2 the flash-line anchor (fields 10, 11).
				int[] dataSprite = Cleanup.decodeEntry(spriteTypes[j], i, 0);
				spriteData[j][i][0] = dataSprite[1];
				spriteData[j][i][1] = dataSprite[2];
				spriteData[j][i][6] =  dataSprite[3];
				spriteData[j][i][7] = Cleanup.packId(dataSprite[3],dataSprite[4],0);
				spriteData[j][i][8] = Cleanup.getImageWidth(spriteData[j][i][7]);
				spriteData[j][i][9] = Cleanup.getImageHeight(spriteData[j][i][7]);
				
				dataSprite = Cleanup.decodeEntry(spriteTypes[j], i, 1);
				spriteData[j][i][2] = dataSprite[1];
				spriteData[j][i][3] = dataSprite[2];
				spriteData[j][i][4] = dataSprite[3];
				spriteData[j][i][5] = dataSprite[4];
				
				dataSprite = Cleanup.decodeEntry(spriteTypes[j], i, 2);
				// Anchor x is the entry's horizontal centre; for example x 10 and width 20 give
				// 20.
				spriteData[j][i][10] = dataSprite[1] + dataSprite[3] / 2;
				spriteData[j][i][11] = dataSprite[2];
			}
		}
		// Needs homeSlots filled above, since item positions are copied from it.
		resetItems();

		int[] data = Cleanup.decodeEntry(88,0,0);
		hudValues[HUD_B_X] = data[1];
		hudValues[HUD_B_Y] = data[2];
		
		data = Cleanup.decodeEntry(88,0,1);
		hudValues[HUD_X] = data[1];
		hudValues[HUD_Y] = data[2];
		
		data = Cleanup.decodeEntry(88,0,2);
		// The flash lines start at the centre of this HUD entry; its fourth element gives the
		// number of lines drawn.
		hudValues[HUD_FLASH_X] = data[1] + data[3] / 2;
		hudValues[HUD_FLASH_Y] = data[2];
		hudValues[HUD_FLASH_W] = data[4];
		hudValues[HUD_CLIP] = 0x00010092;
		// HUD_END, the bar's upper limit, is the width difference of the two HUD images.
		hudValues[HUD_END] = Cleanup.getImageWidth(0x000B0092)-Cleanup.getImageWidth(0x00010092);
		//init background position.
		shuffleBackground();
		// The state field starts at 0, which equals ST_MAIN, so it is set to ST_NONE first or
		// setState(ST_MAIN) would return early.
		state = ST_NONE;
		setState(ST_MAIN);
	}
	
	/**
	 * Deals the first eight of a shuffled 1 to 9 to the items, so starting digits are distinct.
	 * Each item gets a random flower type and color and is placed at rest in its own home slot,
	 * and the draw order is reset to identity.
	 */
	private void resetItems()
	{
		int[] numbers={1,2,3,4,5,6,7,8,9};
		Config3.shuffleInts(numbers);
		for(int i=0; i<NUMBER_SLOTS;i++)
		{
			itemStates[i][ITEM_FIELD_HOME] = i;
			itemStates[i][ITEM_FIELD_TARGET] = 0;
			itemStates[i][ITEM_FIELD_STATE] = STATE_NORMAL;
			itemStates[i][ITEM_FIELD_FRAME] = 0;
			itemStates[i][ITEM_FIELD_FLOWER_TYPE] = RandomUtil.nextInt(4);
			itemStates[i][ITEM_FIELD_FLOWER_COLOR] = RandomUtil.nextInt(4);
			itemStates[i][ITEM_FIELD_X] = homeSlots[itemStates[i][ITEM_FIELD_HOME]].x;
			itemStates[i][ITEM_FIELD_Y] = homeSlots[itemStates[i][ITEM_FIELD_HOME]].y;
			itemStates[i][ITEM_FIELD_NUMBER] = numbers[i];
			itemStates[i][ITEM_FIELD_TARGET_NUM] = -1;
			idx_draw_order[i] = i;
		}	
	}
	
	private void setState(int newState)
	{
		//ignore duplicated calls
		if (state == newState)
		{
			return;
		}
		state = newState;
		// Every state change pauses the shared play timer; only ST_PLAY resumes it.
		Config3.playing = false;
		Timer.pause(Config3.timerHandle);
		switch (newState)
		{
		case ST_MAIN:
		{
			SlotManager.setLocked(SlotManager.add((byte)87,14), true);
			ElementRegistry.addObject(SlotManager.add((byte)86),this,true);
		}
			break;

		case ST_PLAY:
		{
			tickInterval = levelDurations[level]/200;
			SlotManager.add((byte)87,(byte)81, 0, 0);
			
			resetItems();
			// Target slots must be cleared before activateRandomItem, which only picks empty
			// slots.
			for (int i=0;i<TARGET_SLOTS;i++)
			{
				slotStates[i][SLOT_FIELD_INDEX] = -1;
				slotStates[i][SLOT_FIELD_TIME] = 0;
				slotStates[i][SLOT_FIELD_FEEDBACK] = STATE_FEEDBACK_NONE;
			}

			// Three items start moving to random empty targets, each given a digit not held by any
			// item away from home.
			activateRandomItem();
			activateRandomItem();
			activateRandomItem();

			comboIndex = 0;
			comboCounter = 0;
			releasePending = false;
			Config3.playing= true;
			Timer.resume(Config3.timerHandle);
		}
			break;
			
		case ST_CONTINUE:
		{
			// The level stops at the last index of levelDurations, 2.
			if (level < levelDurations.length-1)
				level ++;
			// Only the slots are cleared here; item positions are reset when ST_PLAY calls
			// resetItems.
			for (int i=0;i<TARGET_SLOTS;i++)
			{
				slotStates[i][SLOT_FIELD_INDEX] = -1;
				slotStates[i][SLOT_FIELD_TIME] = 0;
				slotStates[i][SLOT_FIELD_FEEDBACK] = STATE_FEEDBACK_NONE;
			}
			SlotManager.add((byte)81, (byte)87);
			
		}
			break;
			
		default:
		{
			
		}
			break;
		}
	}
	
	/**
	* level start init.
	*/
	public final void onBeginPlay(int level)
	{
		//set level info
		addToList(16);
		// Registers for event types 16, 27 and 0, which onReset unregisters.
		addToList(27);
		addToList(0);
		//register timers
		hammerTimerId = Timer.schedule(200, 27,true);
		Timer.resume(hammerTimerId);
		// The game timer posts type 39 key 0x64 every 1000 ms and the bonus timer type 39 key 0xC8
		// every 200 ms; onCommand dispatches on these keys.
		gameTimerId = Timer.scheduleFull(1000, 39, 0x64,true);
		Timer.resume(gameTimerId);	
		bonusTimerId = Timer.scheduleFull(200, 39, 0xC8,true);
		Timer.resume(bonusTimerId);	

		// level must be 0 to 2 because it indexes levelDurations.
		this.level = level;
		tickInterval = levelDurations[this.level]/200;
	   	SlotManager.setLocked(SlotManager.findSlot((byte)87),false);
		// Play stays paused until setState(ST_PLAY).
		Config3.playing = false;
		Timer.pause(Config3.timerHandle);
	}
	
	/** Initial randomization of the background. */
	private void shuffleBackground() {
		// Randomize the background.
		for (int j = 0; j < 4; ++j)
		{
			// Four rows of eight pieces, each jittered inside its 30 by 80 cell; column 2 of row 1
			// lands at x 60 to 89 and y 80 to 159.
			for (int i = 0; i < NUMBER_SLOTS; ++i)
			{
				bgPositions[j][i][0] = i * 30 + RandomUtil.nextInt(30);
				bgPositions[j][i][1] = j  * 80 + RandomUtil.nextInt(80);
			}
		}
	}
	
	/**
	 * When held, the item goes to a random empty target slot, or stays home if all five are taken.
	 * When released, its slot is freed and it animates home. Release needs a valid TARGET_NUM, so
	 * it applies only to an item already assigned.
	 */
	private void setItemHeld(int item, boolean held)
	{
		if (held)
		{
			// Assign the item to a *random* empty target slot
			int[] emptySlots = new int[TARGET_SLOTS];
			int emptySlotCount = 0;
			for (int i = 0; i < TARGET_SLOTS; ++i)
			{
				if (slotStates[i][SLOT_FIELD_INDEX] == -1) {
					emptySlots[emptySlotCount] = i;
					++emptySlotCount;
				}
			}
			int targetSlot = -1;
			if (emptySlotCount > 0) {
				// Randomly pick one of them
				targetSlot = emptySlots[RandomUtil.nextInt(emptySlotCount)];
			}
			
			if (targetSlot == -1)
				return;
			itemStates[item][ITEM_FIELD_STATE] = STATE_MOVING_TO_TARGET;
			itemStates[item][ITEM_FIELD_TARGET_NUM] = targetSlot;
			itemStates[item][ITEM_FIELD_TARGET] = targetSlot;
			slotStates[targetSlot][SLOT_FIELD_INDEX] = item;
			slotStates[targetSlot][SLOT_FIELD_FEEDBACK] = STATE_FEEDBACK_NONE;
		}
		else
		{
			slotStates[itemStates[item][ITEM_FIELD_TARGET_NUM]][SLOT_FIELD_INDEX] = -1;
			slotStates[itemStates[item][ITEM_FIELD_TARGET_NUM]][SLOT_FIELD_FEEDBACK] = STATE_FEEDBACK_NONE;
			itemStates[item][ITEM_FIELD_STATE] =  STATE_MOVING_TO_HOME;
			itemStates[item][ITEM_FIELD_TARGET_NUM] =  -1;
		}
	}
	
	/**
	 * Only items resting at home are candidates; with none, nothing happens.
	 */
	private void activateRandomItem()
	{
		// Pick randomly
		int[] possibilities = new int[NUMBER_SLOTS];
		int count = 0;
		for (int i = 0; i < NUMBER_SLOTS; ++i)
		{
			if (isAtHome(i))
				possibilities[count++] = i;
		}
		if (count > 0)
		{
			int itemToActive = possibilities[RandomUtil.nextInt(count)];
			// The new digit is chosen before setItemHeld moves the item, so its old digit does not
			// block itself.
			itemStates[itemToActive][ITEM_FIELD_NUMBER] = pickFreeNumber();
			setItemHeld(itemToActive, true);
		}
	}
	
	private void adjustProgress(boolean up)
	{
		// Rising stops at HUD_END; falling is skipped while releasePending is false.
		if (hudValues[HUD_X] >= hudValues[HUD_END] && up|| !up && !releasePending)
			return;
		int i = up ? 1 : -1;
		hudValues[HUD_X] += i;
		hudValues[HUD_B_X] += i;
		hudValues[HUD_FLASH_X] += i;
		// The bar image switches with the direction of movement.
		hudValues[HUD_CLIP] = up?0x00010092:0x00020092;
		if(hudValues[HUD_X] ==0x0000)//游戏结束
		{
			setState(ST_CONTINUE);
		}
	}

	protected final void onCommand(int type, int key)
	{
		if (type == 0)
		{
			// Only '1' to '9' count; '0' is excluded by the strict comparison.
			if (key > '0' && key <= '9')
			{
				int n = key - '0';
				
				// Check matches only on NUMERIC KEYS
				for (int i = 0; i < NUMBER_SLOTS; ++i)
				{
					// Only the first item at rest on a target with that digit matches. Matching an
					// item already in feedback restarts its countdown at 3.
					if (itemStates[i][ITEM_FIELD_NUMBER] == n && isAtTarget(i))
					{
						// Got match
						adjustProgress(true);
						slotStates[itemStates[i][ITEM_FIELD_TARGET_NUM]][SLOT_FIELD_FEEDBACK] = STATE_FEEDBACK_RIGHT_COMBO;
						slotStates[itemStates[i][ITEM_FIELD_TARGET_NUM] ][SLOT_FIELD_TIME ] = 0;
		    			AudioPlayer.play(10, (byte) 0, 100, 1);
						releasePending = false;
						break;
					}
				}
		
				// If there is no more flower then active one randomly 
			    // This should be at least one flower open at a time
		        int nonempty = 0;
		        // Runs after every digit key, matched or not. If no occupied slot is still waiting
		        // for a key, another item is sent out.
		        for (int j = 0; j < TARGET_SLOTS; j++)
		        {
		        	if (slotStates[j][SLOT_FIELD_INDEX] != -1 && slotStates[j][SLOT_FIELD_FEEDBACK] == STATE_FEEDBACK_NONE)
		        		nonempty = 1;
		        }	       
		        if (nonempty == 0)
		        {
		        	activateRandomItem();
		        }
			}
		
		}
		else if (type == 39 )
		{
			if(state == ST_PLAY)
			{	
				if(key == 0x64 )//1s timer tick
				{
					int nonempty = 0;
					for (int j = 0; j < slotStates.length; ++j)
					{
						// Counts slots with active feedback; energy gained is count times
						// multiplier, so 2 slots at comboIndex 1 give 2 × 2 = 4.
						if (slotStates[j][SLOT_FIELD_FEEDBACK] > STATE_FEEDBACK_NONE)
							++nonempty;
					}
					if (nonempty > 0)
					{
						comboCounter ++;
						if(comboCounter>=10)
						{
							comboCounter = 0;
							if( comboIndex  < scoreMultipliers.length-1 )
								comboIndex ++;
						}
					}
					addEnergy(nonempty * scoreMultipliers[comboIndex]);
					adjustProgress(false);
					releasePending = true;
					return;
				}

				if(key == 0xC8 )//0.2s ++
				{
					// Each active slot counts ticks up to tickInterval, then posts a type 39 event
					// carrying the slot index, handled by the branch below.
					for (int j = 0; j < slotStates.length; ++j)
					{
						if (slotStates[j][SLOT_FIELD_FEEDBACK] > STATE_FEEDBACK_NONE)
						{
							slotStates[j][SLOT_FIELD_TIME] ++;
							if(slotStates[j][SLOT_FIELD_TIME] >= tickInterval)
							{
								EventDispatcher.postEventWithArg(39, j);
								slotStates[j][SLOT_FIELD_TIME] = 0;
							}
						}
					}
					return;
				}
		
				// Any other type 39 key is a slot index, so it must be 0 to 4.
				int j = key;
				if (slotStates[j][SLOT_FIELD_FEEDBACK] > STATE_FEEDBACK_NONE)
				{
					// Each step gives the item a fresh free digit. At 0 the item is sent home, the
					// combo resets and the bar drops (HUD_END>>3)+1 steps; with HUD_END 80 that is
					// 11.
					slotStates[j][SLOT_FIELD_FEEDBACK]--;
					itemStates[ slotStates[j][SLOT_FIELD_INDEX]][ITEM_FIELD_NUMBER] = pickFreeNumber();
					if(slotStates[j][SLOT_FIELD_FEEDBACK] ==STATE_FEEDBACK_NONE)
					{
						setItemHeld(slotStates[j][SLOT_FIELD_INDEX], false);
						// Set before the loop so the shrink calls are not skipped.
						releasePending = true;
						for(int i =0;i<(hudValues[HUD_END]>>3)+1;i++)
						{
							adjustProgress(false);
						}
						comboCounter = 0;
						comboIndex = 0;
					
						int fail = 1;
						// The just-freed slot reads -1, so the round ends when no other slot still
						// has active feedback.
						for (int i = 0; i < TARGET_SLOTS; ++i)
						{
							if (slotStates[i][SLOT_FIELD_INDEX] != -1 && slotStates[i][SLOT_FIELD_FEEDBACK] != STATE_FEEDBACK_NONE)
								fail = 0;
						}
						
						if(fail !=0)
						{
							setState(ST_CONTINUE);
						}
					
					}
				}
				// The slot timer restarts on every per-slot event, whether or not feedback
				// changed.
				slotStates[j][SLOT_FIELD_TIME] = 0;
			}
		}
	    else
		{
				// From the main state this starts play; in any other state it deactivates the
				// screen.
				if(type == 16 && key == 87)
				{
					if(state != ST_MAIN)
					{
						deactivate();
						return;
					}
					setState(ST_PLAY);
					return;
				}
				if(type == 27)
				{
			       // Cycles every item's color, so 3 becomes 0.
			       for( int i = 0 ; i< NUMBER_SLOTS; i++)
				    	itemStates[i][ITEM_FIELD_FLOWER_COLOR] = (itemStates[i][ITEM_FIELD_FLOWER_COLOR]+1)%4;
				}
		}
	}	

    public final void start()
    {
    	super.start();
    	comboIndex = 0;
		// While started, per-slot events use the hint duration from the superclass; stop restores
		// the level timing.
		tickInterval = super.hintDuration/200;
	}
    
    public final void stop()
    {
    	super.stop();
		tickInterval = levelDurations[level]/200;
    }	
    
	protected final Rect computeBounds()
	{
		// Called once per frame. Outside play the background reshuffles every FADE_FRAME_COUNT
		// calls, and during play items advance one animation step every ANIM_FRAME_COUNT calls.
		switch(state)
		{
		case ST_MAIN:
		case ST_CONTINUE:
		{
		    tickCount++;
		    if(tickCount >= FADE_FRAME_COUNT)
		    {
		    	shuffleBackground();
		    	tickCount = 0;
		    }
		}
		    break;
		    
		case ST_PLAY:
		{
			++frameTick;
			if(frameTick >= ANIM_FRAME_COUNT)
			{
				for (int i = 0; i < NUMBER_SLOTS; i++)
				{
					if(itemStates[i][ITEM_FIELD_STATE]!= STATE_NORMAL)
					{
						itemStates[i][ITEM_FIELD_FRAME]++;
						// After frame 5 the item rests at its exact end point, because frame 5
						// puts it there. An item that arrives home sends another item out, keeping
						// the number of items in play steady.
						if(itemStates[i][ITEM_FIELD_FRAME] > 5)
						{
							if(itemStates[i][ITEM_FIELD_STATE] == STATE_MOVING_TO_HOME)
							{
								activateRandomItem();
							}
							itemStates[i][ITEM_FIELD_FRAME] = 0;
							itemStates[i][ITEM_FIELD_STATE] = STATE_NORMAL;
						}
						if(itemStates[i][ITEM_FIELD_STATE] == STATE_MOVING_TO_TARGET)
						{
							// Linear interpolation, multiplied before dividing. Home x 100, target
							// x 40 and frame 2 give 100 - 60*2/5 = 76.
							itemStates[i][ITEM_FIELD_X] = homeSlots[itemStates[i][ITEM_FIELD_HOME]].x  - (homeSlots[itemStates[i][ITEM_FIELD_HOME]].x  - targetSlots[itemStates[i][ITEM_FIELD_TARGET]].x)* itemStates[i][ITEM_FIELD_FRAME]/5;
							itemStates[i][ITEM_FIELD_Y] = homeSlots[itemStates[i][ITEM_FIELD_HOME]].y  - (homeSlots[itemStates[i][ITEM_FIELD_HOME]].y  - targetSlots[itemStates[i][ITEM_FIELD_TARGET]].y)* itemStates[i][ITEM_FIELD_FRAME]/5;
						}
						else if(itemStates[i][ITEM_FIELD_STATE] == STATE_MOVING_TO_HOME)
						{
							itemStates[i][ITEM_FIELD_X] = targetSlots[itemStates[i][ITEM_FIELD_TARGET]].x  + (homeSlots[itemStates[i][ITEM_FIELD_HOME]].x  - targetSlots[itemStates[i][ITEM_FIELD_TARGET]].x)* itemStates[i][ITEM_FIELD_FRAME]/5;
							itemStates[i][ITEM_FIELD_Y] = targetSlots[itemStates[i][ITEM_FIELD_TARGET]].y  + (homeSlots[itemStates[i][ITEM_FIELD_HOME]].y  - targetSlots[itemStates[i][ITEM_FIELD_TARGET]].y)* itemStates[i][ITEM_FIELD_FRAME]/5;
						}
					}
				}
				
			    //Sort the draw order by Y
				for (int i = 0; i < idx_draw_order.length-1; i++)
				{
				  // Selection sort by ascending Y, so items lower on screen are drawn later and on
				  // top.
				  int min = itemStates[idx_draw_order[i]][ITEM_FIELD_Y];
				  int minpos = i;
				  for (int j = i+1; j < idx_draw_order.length; j++)
				  {
					  if (itemStates[idx_draw_order[j]][ITEM_FIELD_Y] < min)
					  {
						  min = itemStates[idx_draw_order[j]][ITEM_FIELD_Y];
						  minpos = j;
					  }
				  }
				  //swap
				  int storetmp = idx_draw_order[minpos];
				  idx_draw_order[minpos]=idx_draw_order[i];
				  idx_draw_order[i] = storetmp;
	
				}
				frameTick = 0;
			}
		}
 		   break;
		}
		return bounds;
	}
	
	/**
	 * Lists the digits not held by any item away from home and returns a random one. At most eight
	 * are excluded, so count is never zero.
	 */
	private int pickFreeNumber()
	{
		int[] possibilities = new int[9];
		int count = 0;
		for (int i = 1; i <= 9; ++i)
		{
			boolean inUse = false;
			for (int j = 0; j < NUMBER_SLOTS; ++j)
			{
				if (!isAtHome(j) && itemStates[j][ITEM_FIELD_NUMBER] == i)
				{
					inUse = true;
					break;
				}
			}
			if (!inUse)
				possibilities[count++] = i;
		}
		return possibilities[RandomUtil.nextInt(count)];
	}

	private boolean isAtTarget(int item)
	{
		// Only X and a resting state are compared, not Y.
		if (itemStates[item][ITEM_FIELD_X] ==  targetSlots[itemStates[item][ITEM_FIELD_TARGET]].x && itemStates[item][ITEM_FIELD_STATE] == STATE_NORMAL)
			return true;
		
		return false;
	}
	
	private boolean isAtHome(int item)
	{
		if (itemStates[item][ITEM_FIELD_X] ==  homeSlots[itemStates[item][ITEM_FIELD_HOME]].x && itemStates[item][ITEM_FIELD_STATE] == STATE_NORMAL)
			return true;
		
		return false;
	}
	
	/**
	 * Item indices in drawing order, re-sorted by Y in computeBounds.
	 */
	private int[] idx_draw_order = new int[NUMBER_SLOTS];
	private int[] flashColors = {0,0xFF0000,0xFFDA70,0x00FF00};
	public final void paint(Graphics g)
	{
		// Main and continue show only the jittered background; play shows the HUD bar and flowers,
		// plus a digit box on each item resting at a target.
		switch(state)
		{
		case ST_NONE:
		{
	    	
		}
		break;
		case ST_MAIN:
		case ST_CONTINUE:
		{
			for(int j = 0; j<4; j++)
			{
				for(int i=0;i<NUMBER_SLOTS;i++)
				{
			    	Cleanup.drawImage(g, 0x00010094, bgPositions[j][i][0], bgPositions[j][i][1]);
				}
			}			
		}
		    break;
		    
		case ST_PLAY:
		{
			//draw HUD image
		    Cleanup.drawImage(g, 0x000B0092, hudValues[HUD_B_X], hudValues[HUD_B_Y]);
			Cleanup.drawImage(g, hudValues[HUD_CLIP], hudValues[HUD_X], hudValues[HUD_Y]);
			for (int i = 0; i < NUMBER_SLOTS; i++)
			{
				int j = idx_draw_order[i];
				Cleanup.drawImage(g, spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][7], itemStates[j][ITEM_FIELD_X] + spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][0] ,itemStates[j][ITEM_FIELD_Y] + spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][1] );		
				if(isAtTarget(j) )
				{
					//render 1 black block
					g.setColor(0);
					g.fillRoundRect(itemStates[j][ITEM_FIELD_X] + spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][2] ,itemStates[j][ITEM_FIELD_Y] + spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][3] ,spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][4] ,spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][5], 5,5);								
					g.drawRoundRect(0, 0, 0, 0, 0, 0);

					//draw out <1-9> number
					
					byte[] s = {(byte)('0'+ itemStates[j][ITEM_FIELD_NUMBER])};
					// The digit is centred in the box: box width 30 and text width 10 give an
					// offset of 10.
					int w = BitmapFont.textWidth(s, 4);
					int h = BitmapFont.lineHeight(4);
					BitmapFont.drawText(s,itemStates[j][ITEM_FIELD_X] + spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][2]+ (spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][4]-w)/2,itemStates[j][ITEM_FIELD_Y] + spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][3] +(spriteData[itemStates[j][ITEM_FIELD_FLOWER_TYPE]][itemStates[j][ITEM_FIELD_FLOWER_COLOR]][5]-h)/2, g, 4); 
			
					//render flash line here
					if( slotStates[ itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_FEEDBACK ] != STATE_FEEDBACK_NONE)
					{
						// flashColors is indexed by the feedback value, which is 1..3 here.
						g.setColor(flashColors[ slotStates[ itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_FEEDBACK ] ]);
						// The flash is drawn as HUD_FLASH_W one-pixel lines from the HUD anchor to
						// the flower's line anchor, each shifted down by dy. The slot's item index
						// here is j itself.
						for (int dy = 0; dy < hudValues[HUD_FLASH_W]; dy++)
							g.drawLine( hudValues[HUD_FLASH_X],  hudValues[HUD_FLASH_Y]+  dy , itemStates[ slotStates[itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_INDEX] ] [ ITEM_FIELD_X ] + spriteData[itemStates[slotStates[itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_INDEX]][ ITEM_FIELD_FLOWER_TYPE ] ][ itemStates[slotStates[itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_INDEX]][ ITEM_FIELD_FLOWER_COLOR ] ][ 10 ], itemStates[ slotStates[ itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_INDEX]] [ ITEM_FIELD_Y ] + spriteData[itemStates[slotStates[itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_INDEX]][ ITEM_FIELD_FLOWER_TYPE ] ][ itemStates[slotStates[itemStates[j][ITEM_FIELD_TARGET_NUM] ][ SLOT_FIELD_INDEX]][ ITEM_FIELD_FLOWER_COLOR ] ][ 11 ]  +dy );
					}
				}
			}		
		}
   		   break;
		}
	}
	
	public final void onReset()
	{
		// Undoes the registrations and timers set in onBeginPlay.
		removeFromList(16);
		removeFromList(27);
		removeFromList(0);
		Timer.cancel(hammerTimerId);
		Timer.cancel(gameTimerId);
		Timer.cancel(bonusTimerId);
		for (int i=0; i<TARGET_SLOTS; ++i)
		{
			slotStates[i][SLOT_FIELD_TIME] =0;
		}
		// Pairs with the preload in onEnter.
		AudioPlayer.unload(10);
	}

}
