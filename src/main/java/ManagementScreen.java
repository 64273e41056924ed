/*
 * Runs the menu screens drawn over the battle view, chosen by screenState: 1 is the shop with
 * equipment upgrades and gem sockets, 2 the main menu, 3 the battle commands and results, and 4
 * the cup and dice games. handleSelection sends each key code to the handler for the current
 * screenState. The handlers change the shared cursor fields (subMode, subState, activeIndex,
 * entryCursor, pageIndex) and the entries Vector, and the paint methods read those same fields to
 * draw. open must run first, because it calls initLayout to size the panel and sets up that mode's
 * state; closeScreen sets screenState back to 0, after which handleSelection ignores input.
 * Several actions run their own blocking animation loops through canvas.refresh and canvas.pause
 * instead of returning to the frame loop.
 */
import java.util.Vector;

/**
 * Menu screens opened over the battle view: shop (mode 1), main menu with
 * items, instructions and system options (mode 2), battle command menu
 * (mode 3) and the gambling games (mode 4).
 */
public class ManagementScreen {

	/**
	 * Heroes, enemies, the gold-holding hero, the data tables, random rolls and the battle-menu
	 * screenState all live on this object, and the methods below read and write them directly.
	 */
	protected BattleScreen game;
	protected GameCanvas2 canvas;
	protected boolean scoreMultiplier = true;
	/**
	 * Set to 7, 2 and 3 by the shop, main menu and game handlers, and back to -1 by closeScreen;
	 * it is static, so every instance shares it.
	 */
	protected static byte currentType = -1;
	/**
	 * tryEscape rolls a 50 percent chance when this is true and calls rollChance(0) when it is
	 * false; being static, the flag outlives a single screen.
	 */
	protected static boolean escapeAllowed = true;
	/**
	 * resetState and advanceMode copy cursorStart into this field, and navigateMainMenu zeroes
	 * cursorStart when the hero changes.
	 */
	protected int cursorBase = 0;
	protected int cursorStart = 0;
	protected int shopPage = 0;
	protected int timer = 0;
	protected byte menuMode = 0;
	protected final byte keyRepeatDelay = 37;
	protected final byte keyPressDelay = 33;
	protected byte columnWidth = 6;
	protected byte rowPadding = 8;
	protected byte rowHeight = 10;
	int animFrame = 0;
	protected short lastScrollX = 0;
	protected short listWidth = 0;
	protected short listScroll = 0;
	protected short listHeight = 0;
	protected byte selectedSlot = 0;
	protected static byte digitSpacing = 3;
	protected short optionIndex = 0;
	protected short stepCount = 0;
	protected short itemScroll = 0;
	/**
	 * Meaning depends on screenState. In the shop: 0 buys equipment, 1 and 2 buy items, 3 is the
	 * upgrade and socket service, 4 to 6 are sell lists, 7 is the unit list. In the main menu, 0
	 * is the top menu and 1 to 6 the pages it opens. In the games, 0 is cups and 1 is dice.
	 */
	protected byte subMode = 0;
	/**
	 * A step inside the current subMode; most -7 branches step it back by one before they close
	 * the screen.
	 */
	protected byte subState = 0;
	/**
	 * In the shop this holds the opposite buy or sell mode (open stores 4+subMode), so a left or
	 * right key can swap the two and reload the list.
	 */
	protected byte previousMode = 0;
	/**
	 * In the upgrade service: 0 picks the service, 1 is stone upgrades, 2 is about to enter
	 * sockets, and 3 is socket work with a gem list in subState 1.
	 */
	protected byte activeIndex = 0;
	protected byte targetIndex = 0;
	protected byte unitIndex = 0;
	protected byte actionIndex = 0;
	/**
	 * Every element is a byte array. Some are built fresh, and others are the hero's own counts
	 * rows, queue pieces or skill rows, added by reference. So when applyAction changes a count, a
	 * later entry[2] check sees the new value.
	 */
	protected Vector entries = new Vector();
	protected byte headerSize = 0;
	protected byte[] slotCells;
	/**
	 * pageIndex is the first visible row, visibleRows the number of rows drawn, and entryCursor
	 * the selected index in entries; scrollList keeps the cursor inside the window
	 * pageIndex..pageIndex+visibleRows-1.
	 */
	protected byte pageIndex;
	protected short visibleRows;
	protected short entryCursor;
	/**
	 * Panel rectangle set by initLayout: the whole screen on narrow devices, a centred fixed size
	 * on wider ones.
	 */
	protected short panelX = 0;
	protected short panelY = 0;
	protected short panelWidth = 0;
	protected short panelHeight = 0;
	byte menuSelection = 0;
	byte menuSize = 9;
	/**
	 * Eight values per hero. While an item is used, [0..3] hold stats[3..6] from before the use.
	 * For the equipment page, [0..3] hold attack, magic power, defence and stats[16], and [4..7]
	 * hold stats[7..10], so paintMainMenu can show old against new.
	 */
	short[][] statSnapshot;
	byte pageCount = 0;
	int animStart = 0;
	int animTarget = 0;
	/**
	 * On the items page: 0 lists items, 1 chooses a target, 3 marks the stat animation, and 2 is
	 * the pause after it, which paintItems turns back into 0. On the system page the same field is
	 * the option cursor, 0 to 2.
	 */
	byte useStage = 0;
	/**
	 * Index into game.itemTargets, wrapped over itemTargetCount by navigateMainMenu while a
	 * single-target item is being aimed.
	 */
	byte itemTarget = 0;
	byte itemTargetCount = 0;
	protected byte boxPadding = 2;
	/**
	 * Rows in the battle list box. open sets it by screen width, then lowers it for short screens,
	 * and openBattleList and computeRewards size their boxes from it.
	 */
	protected byte menuRows = 4;

	// Horizontal positions of the battle menu icons for each screen width.
	protected final short[] iconXs176 = new short[]{ 25, 55, 87, 117, 145};
	protected final short[] iconXs240 = new short[]{ 32, 73, 120, 162, 202};
	protected final short[] iconXs320 = new short[]{ 73, 114, 161, 203, 243};
	protected final short[] iconXs208 = new short[]{ 42, 72, 104, 134, 162};
	protected final short[] iconXs128 = new short[]{ 14, 38, 62, 85, 110};
	protected byte menuSpacing = 20;
	/**
	 * open copies one of the five width tables into this array; for any other width it keeps its
	 * earlier contents, which are zeros at first.
	 */
	protected short[] iconXs = new short[5];
	protected byte openFrames = 0;
	protected byte slideFrames = 0;
	protected byte slideStep = 0;
	/**
	 * Set to 3 during the opening animation of confirmMenu, 2 while the icons slide, 1 after a
	 * slide or after a skill is refused for lack of MP, and 0 once confirmMenu finishes animating.
	 */
	protected byte menuAnimState = 0;
	protected byte rowsPerPage = 1;
	protected byte iconSize = 5;
	protected byte iconGap = 4;
	protected byte labelSize = 5;
	protected byte labelGap = 18;
	protected byte buttonHeight = 48;
	protected byte bottomMargin = 0;
	protected byte columnGap = 0;
	protected byte rowGap = 0;
	protected byte focusIndex = 0;
	protected byte contentOffset = 0;
	protected byte headerHeight = 0;
	/**
	 * Horizontal shift of the sliding boxes. openBattleList and computeRewards set it to the
	 * screen width, paintBattle shrinks it to 0, and handleBattleMenu ignores keys until it
	 * reaches 0.
	 */
	protected short slideOffset = 0;
	protected byte messageIndex = 0;
	protected int[] blinkColors = new int[]{13904657, 14896391, 15892236, 16764191, 15892236, 14896391};
	protected short boxX = 0;
	protected short boxY = 0;
	protected short boxWidth = 0;
	protected short boxHeight = 0;
	protected int rewardGold = 0;
	protected int rewardExp = 0;
	/**
	 * Per hero: [0..3] are stats[7..10] captured at the first level-up of this result screen, and
	 * [4] becomes 1 once that hero has levelled.
	 */
	protected short[][] levelUpStats = new short[3][5];
	/**
	 * Up to three drop rows of kind, id and count, filled by rollDrops and merged by
	 * computeRewards.
	 */
	protected byte[][] drops = new byte[3][3];
	protected String title = "";
	/**
	 * descLines holds the unwrapped reward text, and wrappedLines the lines after wrapMessage,
	 * which the result box pages through.
	 */
	protected Vector descLines = new Vector();
	protected Vector wrappedLines = new Vector();
	/**
	 * 0 while addExpStep still has experience to hand out, 1 once no hero is still receiving it.
	 */
	protected short expState = 0;
	/**
	 * While true, paintBattle draws title in a box and counts headerFrames, clearing the flag
	 * after 21 paints.
	 */
	protected boolean showHeader = false;
	protected byte headerFrames = 0;
	protected int[] expGained = new int[3];
	protected byte messageTmp = 0;
	protected byte targetUnit = 0;
	protected byte selectedSlotIndex = 0;
	/**
	 * 0 means no target. 1 is one enemy, 2 all enemies, 3 one hero and 4 all heroes; paintBattle
	 * marks every unit for 2 and 4, and only targetUnit otherwise.
	 */
	protected byte targetMode = 0;
	protected String message = "";
	/**
	 * When the message is wider than the screen less 30 pixels, paintBattle scrolls it;
	 * messageScroll starts at 40 and drops by 2 per paint, so the text holds still for 20 paints
	 * before it moves.
	 */
	protected boolean messageOverflow = false;
	protected int messageScroll = 0;
	protected byte digitIndex = 0;
	/**
	 * The dice bet is entered as four decimal digits; runDiceBet combines them into betAmount.
	 */
	protected int betAmount = 0;
	protected byte[] digits = new byte[4];
	/**
	 * handleGamble ignores every key while this is above 0. The dice count it down from 70; the
	 * cup game sets 1 while animating and 2 while it waits for a cup number.
	 */
	protected int busyState = 0;
	/**
	 * Number of dice that have stopped; rollDice leaves dice below this index unchanged and biases
	 * the die at this index.
	 */
	protected byte revealedDice = 0;
	protected byte diceState = 0;
	protected byte[] dice = new byte[3];
	/**
	 * Cup-game stake: option 0 to 3 costs 100 to 400 gold.
	 */
	protected int stake = 0;
	protected String currentLabel = "";
	/**
	 * Per cup: [0],[1] current x and y; [2] lifted flag; [3] prize flag; [4],[5] the position at
	 * the start of the current swap; [6] the number shown to the player, which the guess is
	 * compared with.
	 */
	protected int[][] slotPositions = new int[6][7];
	/**
	 * runShuffle pauses this many milliseconds less 20 per round played, so later rounds shuffle
	 * faster.
	 */
	protected int shuffleDelay = 101;
	protected byte shuffleMoves = 0;
	protected byte swapA = 0;
	protected byte swapB = 0;
	protected boolean spinning = false;
	protected byte guess = 0;
	protected boolean revealed = false;
	/**
	 * 0 means closed and handleSelection ignores input; 1 to 4 select the shop, main menu, battle
	 * menu and games.
	 */
	protected byte screenState = 0;
	protected short textWidth = 0;

	/**
	 * Stores the battle screen and its canvas only; no layout happens until open runs.
	 */
	public ManagementScreen(BattleScreen battleScreen){
		game = battleScreen;
		canvas = battleScreen.canvas;
	}


	/**
	 * handleSelection does nothing when the screen is closed or game.dialogs is null. Otherwise it
	 * hands the key to the handler for screenState, then sets bit 0 of game.dirtyFlags for every
	 * key that reaches a handler.
	 */
	void handleSelection(int command, int action) {
		if(screenState==0)return;
		if(game.dialogs==null)return;
		if (screenState == 1){
			handleInput(command,action);
		} else if (screenState == 2) {
			handleMainMenu(command,action);
		} else if (screenState == 3) {
			handleBattleMenu(command,action);
		} else if (screenState == 4) {
			handleGamble(command,action);
		}
		game.dirtyFlags |= 1;
	}

	/**
	 * Shop input. -7 leaves or steps back, and -6, -5 and 53 (the digit 5 key in MIDP) confirm
	 * according to subMode. Up and down (-1 or 50, -2 or 56) and left and right (-3 or 52, -4 or
	 * 54) go to handleNavigate.
	 */
	protected void handleInput(int command, int action) {
		currentType = 7;
		int k = 0;
		int seek = 0;
		switch (command){
		case -7:
			if(subMode != 3){
				// Before the shop closes, the stats of each living hero are recomputed from the
				// hero's own unit.
				for(int i=0;i<game.heroes.length;i++){
					if(game.heroes[i].alive){
						game.heroes[i].recalcStats((Unit)game.heroes[i]);
					}
				}
				closeScreen();
			}else{
				// Inside the upgrade service, back goes one level at a time. From the service list
				// it closes; from slot choice it returns to the service list; from stone choice it
				// returns to slot choice; from the gem list it returns to socket choice with the
				// list cursor reset.
				switch(activeIndex){
				case 0:
					for(int i=0;i<game.heroes.length;i++){
						if(game.heroes[i].alive){
							game.heroes[i].recalcStats((Unit)game.heroes[i]);
						}
					}
					closeScreen();
					break;
				case 1:
					switch(subState){
					case 0:
						targetIndex = (byte)0;
						activeIndex=(byte)0;
						break;
					case 1:
						actionIndex = (byte)0;
						subState=(byte)0;
						break;
					}
					break;
				case 2:
					activeIndex = (byte)0;
					break;
				case 3:
					switch(subState){
					case 0:
						actionIndex = (byte)0;
						activeIndex --;
						break;
					case 1:
						subState --;
						pageIndex = (byte)0;
						entryCursor = (short)0;
						break;
					}
					break;
				}
			}

			canvas.clearSelection();
			return;
		case -6:
		case -5:
		case 53:
			// Empty lists ignore confirm, except in subMode 3, whose early steps do not read
			// entries.
			if(entries.size()<=0&&subMode != 3)return;
			switch(subMode){
			case 0:
				buyEquipment(k,seek);
				break;
			case 1:
			case 2:
				buyItem(k,seek);
				break;
			case 3:
				switch(activeIndex){
				case 0:
					// Row 0 of the two-row service list leads to stone upgrades (activeIndex 1)
					// and any other row to sockets (activeIndex 2), with every cursor reset for
					// the new page.
					if(entryCursor==0)activeIndex=(byte)1;else{activeIndex=(byte)2;}
					actionIndex = (byte)0;
					unitIndex = (byte)0;
					targetIndex = (byte)0;
					entryCursor = (short)0;
					pageIndex = (byte)0;
					break;
				case 1:
					switch(subState){
					case 0:
						// The fourth equipment slot, index 3, cannot be upgraded and only shows a
						// message.
						if(targetIndex==3){
							MessageDialog.getInstance(game).show(game.stringTable[192], null, 2);
						}else{
							subState ++;
						}
						break;
					case 1:
						// Stone option 0 spends one of counts row 23. Below level 10 the chance is
						// 100 minus 5 times (level+1): level 0 gives 95 percent and level 9 gives
						// 50. Levels 10 to 19 roll 50 percent. The stone is used either way, a
						// failure drops the piece's byte 4 back to 0, and level 20 refuses.
						if(actionIndex==0){
							if(game.hero.checkRequirement(4, 23, 1)){
								if(game.heroes[unitIndex].slots[targetIndex][4]<20){
									boolean success = true;
									if(game.heroes[unitIndex].slots[targetIndex][4]<10){
										int chance = 100-(game.heroes[unitIndex].slots[targetIndex][4]+1)*5;
										if(!game.rollChance(chance))success = false;
									}else if(game.heroes[unitIndex].slots[targetIndex][4]>=10&&!game.rollChance(50)){
										success = false;
									}
									game.hero.applyAction(23, 5, -1);
									if(success){
										game.heroes[unitIndex].slots[targetIndex][4]++;
										MessageDialog.getInstance(game).show(game.stringTable[190], null, 2);
									}else{
										game.heroes[unitIndex].slots[targetIndex][4] = 0;
										MessageDialog.getInstance(game).show(game.stringTable[189], null, 2);
									}
								}else{
									MessageDialog.getInstance(game).show(game.stringTable[191], null, 2);
								}
							}else{
								MessageDialog.getInstance(game).show(game.stringTable[101], null, 2);
							}
						}else if(actionIndex==1){
							if(game.hero.checkRequirement(4, 24, 1)){
								if(game.heroes[unitIndex].slots[targetIndex][4]<20){
									game.heroes[unitIndex].slots[targetIndex][4]++;
									game.hero.applyAction(24, 5, -1);
									MessageDialog.getInstance(game).show(game.stringTable[190], null, 2);
								}else{
									MessageDialog.getInstance(game).show(game.stringTable[191], null, 2);
								}
							}else{
								MessageDialog.getInstance(game).show(game.stringTable[101], null, 2);
							}
						}canvas.saveGame(false);
						break;
					}break;
				case 2:
					activeIndex++;
					// Moving to activeIndex 3 lists the gems, the counts rows of kind 6 with a
					// count above zero, for the socket page.
					loadSocketGems();
				break;
				case 3:
					switch(subState){
					case 0:
						// Socket a uses bytes 5+2a (state: 0 closed, 1 open, other values an
						// instruction kind), 6+2a (its value) and 11+a (the gem's item id).
						// Opening a closed socket costs 100 gold.
						if(game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2]==0){
							if(MessageDialog.getInstance(game).showConfirm(game.stringTable[196], 1)){
								if(game.hero.gold<100){
									MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
								}else{
									game.hero.gold-=100;
									game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2] = (byte)1;
									MessageDialog.getInstance(game).show(game.stringTable[197], null, 2);
								}
							}
						}else if(game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2]==1){
							// An open socket with no gems in the list shows a message instead of
							// entering the gem list.
							if(entries.size()==0){
								MessageDialog.getInstance(game).show(game.stringTable[98], null, 2);
							}else{subState++;
								pageIndex = (byte)0;
								entryCursor = (short)0;
							}
						}else{
							// Clearing a filled socket costs 100 gold. With 30 percent the socket
							// is emptied and the gem is not returned; otherwise the gem is added
							// back when canChangeStat allows, and the socket is emptied as well.
							if(MessageDialog.getInstance(game).showConfirm(game.stringTable[198], 1)){
								if(game.hero.gold<100){
									MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
								}else{
									game.hero.gold-=100;
									if(game.rollChance(30)){
										MessageDialog.getInstance(game).show(game.stringTable[199], null, 2);
										game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2] = (byte)1;
										game.heroes[unitIndex].slots[targetIndex][11+actionIndex] =0;
									}else{
										MessageDialog.getInstance(game).show(game.stringTable[200], null, 2);
										if(game.script.canChangeStat(game.heroes[unitIndex].slots[targetIndex][11+actionIndex],6,1,true)){
											game.hero.applyAction(game.heroes[unitIndex].slots[targetIndex][11+actionIndex],6,1);
										}
										game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2] = (byte)1;
										game.heroes[unitIndex].slots[targetIndex][11+actionIndex] =0;
									}
								}
							}
						}
						break;
					case 1:
						if(entries.size()==0){
							return;
						}else{
							if(MessageDialog.getInstance(game).showConfirm(game.stringTable[201], 1)){
								if(game.hero.gold<100){
									MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
								}else
									{
										// k is the gem's instruction kind from column 3 of the
										// item table; the checks below refuse some kinds on some
										// pieces before any gold is taken.
										k=game.canvas.lookup(game.canvas.itemTable,((byte[])entries.elementAt(entryCursor))[0],3,0,null,false);
										if((k==2||k==3)){
											// A skill may carry only one spell instruction.
											boolean flag2 = true;
											for(int i=0; i<3; i++){
												if(game.heroes[unitIndex].slots[targetIndex][5+i*2]==2||game.heroes[unitIndex].slots[targetIndex][5+i*2]==3){
													flag2 = false;
												}
											}
											if(game.heroes[unitIndex].slots[targetIndex][1]!=0)flag2 = false;
											if(flag2 == false){
												MessageDialog.getInstance(game).show(game.stringTable[204], null, 2);break;
											}
										}

										// Kinds 6 and 7 are refused when the piece's byte 1 is 1
										// or 2, and kind 8 is refused when that byte is 0; each
										// refusal breaks out before payment.
										if((k==6||k==7)&&(game.heroes[unitIndex].slots[targetIndex][1]==1||game.heroes[unitIndex].slots[targetIndex][1]==2)){

											MessageDialog.getInstance(game).show(game.stringTable[202], null, 2);break;
										}
										else if(k==8&&game.heroes[unitIndex].slots[targetIndex][1]==0){

											MessageDialog.getInstance(game).show(game.stringTable[203], null, 2);break;
										}else{
											// The socket takes the kind, the column-4 value and
											// the gem id. One gem is used, and its row leaves the
											// list when the shared count reaches zero.
											seek=game.canvas.lookup(game.canvas.itemTable,((byte[])entries.elementAt(entryCursor))[0],4,0,null,false);
											subState--;
											game.hero.gold-=100;
											game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2] = (byte)k;
											game.heroes[unitIndex].slots[targetIndex][5+actionIndex*2+1] = (byte)seek;
											game.heroes[unitIndex].slots[targetIndex][11+actionIndex] = ((byte[])entries.elementAt(entryCursor))[0];
											if(game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0],6,-1,true)){
												game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0],6,-1);
											}
											if(((byte[])entries.elementAt(entryCursor))[2]<=0){
												entries.removeElementAt(entryCursor);
											}
											// Vector.elementAt throws when entryCursor is now past
											// the end, so the catch moves the cursor and the page
											// back by one.
											try{
												entries.elementAt(entryCursor);
											}catch(Exception ex){
													if(entryCursor>0)entryCursor-=1;
													if(pageIndex>0)pageIndex-=1;
											}

										}
									}


							}
						}
						break;
					}
					break;
				}
			break;
			case 4:
			case 5:
			case 6:
				handleSell(k,seek);
				break;
			case 7:
				// Unit-list confirm adds five of the chosen entry once both canChangeStat checks,
				// with false and with true, pass.
				if(game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0],((byte[])entries.elementAt(entryCursor))[2],5,false)
						&&game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0],((byte[])entries.elementAt(entryCursor))[2],5,true))
					{
					game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0], ((byte[])entries.elementAt(entryCursor))[2], 5);
					MessageDialog.getInstance(game).show(game.stringTable[84], null, 2);
				}
			break;
			}

			canvas.clearSelection();
			break;

		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			handleNavigate(command);
			break;
		}
		game.dirtyFlags |= 1;
	}



	/**
	 * The first branch handles up and down, and the else branch handles left and right. Up and
	 * down scroll lists or move service cursors; left and right switch between buy and sell lists,
	 * change heroes or change sockets.
	 */
	protected void handleNavigate(int command) {
		if (command != -3 && command != -4 && command != 52 && command != 54) {
			if(this.subMode != 3){
				scrollList(entries, command);
				canvas.clearSelection();
			}else{

				switch(activeIndex){
				case 0:
				// The service list wraps: with visibleRows 2, moving up from row 0 lands on row 1.
				if(command == 50 || command == -1){
					entryCursor--;
					lastScrollX = 0;
					if(entryCursor<0){
						entryCursor = (short)(visibleRows-1);
					}
				}else if(command == 56 || command == -2){
					entryCursor++;
					lastScrollX = 0;
					if(entryCursor>=visibleRows){
						entryCursor = 0;
					}
				}

				canvas.clearSelection();
			break;
			case 1:
			case 2:
				switch(subState){
				case 0:
					// Slot choice wraps over the four equipment slots, 0 to 3, and clears
					// listScroll and lastScrollX when it moves.
					if(command == 50 || command == -1){
						targetIndex--;
						if(targetIndex<0)targetIndex = (byte)3;
						listScroll = 0;
						lastScrollX = 0;
					}else if(command == 56 || command == -2){
						targetIndex++;
						if(targetIndex>3)targetIndex=(byte)0;
						listScroll = 0;
						lastScrollX = 0;
					}
					break;
				case 1:
					// Stone choice toggles between the two stones, 0 and 1.
					if(command == 50 || command == -1){
						actionIndex--;
						if(actionIndex<0)actionIndex = (byte)1;
					}else if(command == 56 || command == -2){
						actionIndex++;
						if(actionIndex>1)actionIndex=(byte)0;
					}
					break;
					}
					canvas.clearSelection();
					break;
					case 3:
						switch(subState){
						case 1:scrollList(entries, command);break;
						}
						break;
				}
			}
		}else{
			// A buy list swaps with its sell list. Opened with mapOffset 1, subMode is 1 and
			// previousMode 5; right gives subMode 5 and openPanel(5) lists owned kind-4 items, and
			// right again gives subMode 1 and reloads the shop list.
			if (subMode <= 2) {
				byte o = subMode;
				subMode = previousMode;
				previousMode = o;
				openPanel(subMode, 0);
			} else if (subMode > 3) {
				byte o = subMode;
				subMode = previousMode;
				previousMode = o;
				loadItemList(game.shopIndex);
			} else if(subMode == 3){
				switch(activeIndex){
				case 1:
				case 2:
					switch(subState){
					case 0:
						if(command == -3 || command == 52){
							byte o = unitIndex;
							// Hero changes reset the slot cursor only when previousActiveHero or
							// nextActiveHero actually returned a different hero.
							unitIndex = game.previousActiveHero(unitIndex);
							if(o != unitIndex){
								lastScrollX = 0;
								targetIndex = (byte)0;
							}
						}else if(command == -4 || command == 54){
							byte o = unitIndex;
							unitIndex = game.nextActiveHero(unitIndex);
							if(o != unitIndex){
								lastScrollX = 0;
								targetIndex = (byte)0;
							}
						}
						break;
					}break;
				case 3:
					switch(subState){
					case 0:
						if(command == -3 || command == 52){
							// On the socket page, left and right wrap over the three sockets, 0 to
							// 2.
							actionIndex--;
							if(actionIndex<0)actionIndex = (byte)2;
						}else if(command == -4 || command == 54){
							actionIndex++;
							if(actionIndex>2)actionIndex=(byte)0;
						}
						break;
					}break;
				}
			}
			canvas.clearSelection();
		}
		canvas.clearSelection();
	}



	/**
	 * Buying an item prices it from column 6 of the item table and sets game.bonusLevel and
	 * game.unitPrice before the quantity dialog. keyAction 1 means confirmed, with the quantity in
	 * MessageDialog.cursorBase: three items at 25 cost 75 gold. Items whose column 1 is 7 get no
	 * dialog.
	 */
	protected void buyItem(int command, int action) {
		game.bonusLevel = 99;
		game.unitPrice = game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 6, 0, null, false);
		int k = game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 1, 0, null, false);

		if(k != 7){
			MessageDialog.getInstance(game).show(game.stringTable[120], null, 7);
			switch(MessageDialog.keyAction){
			case 1:
				if(game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0], 4, MessageDialog.cursorBase, true)){
					int total = game.unitPrice*MessageDialog.cursorBase;
					if(game.hero.gold>=total){
						game.hero.gold-=total;
						game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0],k,MessageDialog.cursorBase);
					}else{
						MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
					}
				}
			break;
			}
		}

	}
	/**
	 * Equipment is bought the same way as items, but priced from column 11 of the equipment table,
	 * with bonusLevel 9 and dialog style 6; the piece's kind from column 1 is passed to
	 * canChangeStat and applyAction.
	 */
	protected void buyEquipment(int command, int action) {
		game.bonusLevel = 9;
		game.unitPrice = game.canvas.lookup(game.canvas.equipTable, ((byte[])entries.elementAt(entryCursor))[0], 11, 0, null, false);
		int k = game.canvas.lookup(game.canvas.equipTable, ((byte[])entries.elementAt(entryCursor))[0], 1, 0, null, false);
		MessageDialog.getInstance(game).show(game.stringTable[119], null, 6);
		switch(MessageDialog.keyAction){
		case 1:
			if(game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0], k, MessageDialog.cursorBase, true)){
				int total = game.unitPrice*MessageDialog.cursorBase;
				if(game.hero.gold>=total){
					game.hero.gold-=total;
					game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0],k,MessageDialog.cursorBase);
				}else{
					MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
				}
			}
		break;
		}
	}
	/**
	 * Sell price is a tenth of the table price with integer division, so a price of 95 sells for
	 * 9. Equipment sells one piece, removed by the negative position -(entryCursor+1). Items sell
	 * the dialog quantity, with bonusLevel set to the stack count.
	 */
	protected void handleSell(int command, int action) {
		int k;
		int seek;
		if(subMode==4){
			game.bonusLevel = 1;
			seek = game.canvas.lookup(game.canvas.equipTable, ((byte[])entries.elementAt(entryCursor))[0], 11, 0, null, false);
			game.unitPrice = seek/10;
			k = game.canvas.lookup(game.canvas.equipTable, ((byte[])entries.elementAt(entryCursor))[0], 1, 0, null, false);
		}else{
			game.bonusLevel = ((byte[])entries.elementAt(entryCursor))[2];
			seek = game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 6, 0, null, false);
			game.unitPrice = seek/10;
			k = game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 1, 0, null, false);
		}

		MessageDialog.getInstance(game).show(game.stringTable[121], null, 8);
		switch(MessageDialog.keyAction){

		case 1:
			if(game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0], ((byte[])entries.elementAt(entryCursor))[1], -MessageDialog.cursorBase, true)){
				if(subMode==4){
					game.hero.gold+=game.unitPrice;
					game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0],k,-(entryCursor+1));
					entries.removeElementAt(entryCursor);
				}else{
					seek = game.unitPrice*MessageDialog.cursorBase;
					game.hero.gold+=seek;
					game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0],k,-MessageDialog.cursorBase);

					// The entry is the hero's own counts row, so after applyAction its byte 2
					// already holds the new count and an empty stack leaves the list.
					if(((byte[])entries.elementAt(entryCursor))[2]<=0){
							entries.removeElementAt(entryCursor);
					}

				}
				try{
					entries.elementAt(entryCursor);
				}catch(Exception ex){
						if(entryCursor>0)entryCursor-=1;
						if(pageIndex>0)pageIndex-=1;
				}
			}
		break;
		}
	}


	/**
	 * Fills the two-row service list with one-byte entries holding 0 and 4, and works out how many
	 * rows fit below the header from the panel height and the line height.
	 */
	void buildSlotList() {
		clearSelection();
		for(int i=0; i<2; i++){
			byte[] item = new byte[1];
			if(i==0){item[0] = (byte)i;}else{item[0] = (byte)4;}
			entries.addElement(item);
		}
		visibleRows = (short)((panelHeight - columnWidth-this.canvas.lineHeight - rowPadding*2-6)/(this.canvas.lineHeight+2));
	}

	/**
	 * initLayout resets the panel and cursors before screenState changes, so every mode starts
	 * from zeroed cursors; each branch then loads what that mode shows.
	 */
	public void open(int mode) {
		this.initLayout();
		screenState = (byte)mode;
		if (screenState == 1){
			// The shop's subMode comes from game.mapOffset, and its sell counterpart 4+subMode is
			// stored for the left and right swap.
			this.subMode = game.mapOffset;
			previousMode=(byte)(4+this.subMode);
			loadItemList(game.shopIndex);
		}
		else if (screenState == 2) {
			statSnapshot = new short[game.heroes.length][8];
			game.unlockAvailableSkills();
			game.rollBonus = (byte)(game.randomBelow(1)*2);
			game.itemTargets.removeAllElements();
			menuSelection = (byte)0;
			// animTarget is the panel width less 115 and two row heights; useSelectedItem copies
			// it into animStart when a target is being chosen.
			animTarget = panelWidth-(115+2*rowHeight);
			stepCount = 0;
			game.heroStats = new int[game.heroes.length][4];
			subMode = (byte)0;
			actionIndex = (byte)0;
			entryCursor = (short)0;
			visibleRows = (short)8;
			// The help and message texts are wrapped once here to the panel width less 20, and
			// paintSystem reads the wrapped lines.
			canvas.messageTable = canvas.wrapText(canvas.texts[3], panelWidth - 20, false, 0, true);
			canvas.helpLines = canvas.wrapText(canvas.texts[2], panelWidth - 20, false, 0, true);
			previousMode = (byte)0;
			canvas.itemScroll = 0;
		}
		else if (screenState == 3) {
			// Battle icon positions come from the table for the exact screen width; the 240 and
			// 320 layouts also use the wider spacing of 33.
			if (GameCanvas2.screenWidth == 128){
				for(int i = 0; i<iconXs.length; i++){
					iconXs[i] = iconXs128[i];
				}
				menuSpacing = (byte)20;
			}	else if (GameCanvas2.screenWidth == 176){
				for(int i = 0; i<iconXs.length; i++){
					iconXs[i] = iconXs176[i];
				}
				menuSpacing = (byte)20;
			}
			else if (GameCanvas2.screenWidth == 208){
				for(int i = 0; i<iconXs.length; i++){
					iconXs[i] = iconXs208[i];
				}
				menuSpacing = (byte)20;
			}

			else if (GameCanvas2.screenWidth == 240){
				for(int i = 0; i<iconXs.length; i++){
					iconXs[i] = iconXs240[i];
				}
				menuSpacing = (byte)33;
			}
			else if (GameCanvas2.screenWidth == 320){
				for(int i = 0; i<iconXs.length; i++){
					iconXs[i] = iconXs320[i];
				}
				menuSpacing = (byte)33;
			}

		entryCursor = 0;
		visibleRows = (short)0;
		pageIndex = (byte)0;

		if (GameCanvas2.screenWidth == 320){
			menuRows = (byte)5;
		}else if (GameCanvas2.screenWidth == 240){
			menuRows = (byte)6;
		}


		// Height is checked after width, so a short screen always overrides the width setting:
		// below 220 gives 4 rows, and below 204 gives 3.
		if (GameCanvas2.screenHeight < 220){
			menuRows = (byte)4;
		}
		if (GameCanvas2.screenHeight < 204){
			menuRows = (byte)3;
		}

		layoutPanel();

	}
		else if (screenState == 4) {
			// The games use mapOffset 4 and 5, so subtracting 4 gives 0 for cups and 1 for dice.
			this.subMode = (byte)(game.mapOffset-4);
			if(this.subMode == 0){currentLabel = game.stringTable[36];}
			rollDice();
			clearSelection();
		}

	}

	/**
	 * Rerolls the dice that have not stopped. The die that is stopping is biased with a chance k,
	 * which is 80, rising to 85 above a 2000 bet and 95 above 5000. With optionIndex 0 it favours
	 * randomRange(1, 3), and otherwise randomRange(4, 6). With revealedDice 0, every die rolls
	 * randomRange(1, 6).
	 */
	void rollDice() {
		int k = 80;
		if(betAmount>5000){k = 95;}else if(betAmount>2000){k = 85;}
		for(int i=0; i<dice.length; i++){
			if(revealedDice>0&&i<revealedDice){
				continue;
			}if(revealedDice>0&&i==revealedDice){
				if(optionIndex==0){
					if(game.rollChance(k)){
						dice[i] = (byte)game.randomRange(1, 3);
					}else{
						dice[i] = (byte)game.randomRange(1, 6);
					}
				}else{
					if(game.rollChance(k)){
						dice[i] = (byte)game.randomRange(4, 6);
					}else{
						dice[i] = (byte)game.randomRange(1, 6);
					}
				}
			}else{
				dice[i] = (byte)game.randomRange(1, 6);
			}
		}
	}

	/**
	 * Empties entries and puts the cursor and page back at the top; every list loader calls this
	 * before adding rows.
	 */
	void clearSelection() {
		entryCursor = 0;
		pageIndex = 0;
		entries.removeAllElements();
	}

	void resetState() {
		cursorBase = cursorStart;
		subMode = 0;
		subState = 0;
		unitIndex = 0;
		clearSelection();
	}

	/**
	 * The chosen piece's array moves from the hero's queue into the slot, and the array that was
	 * in the slot goes into the queue, so the piece count stays the same.
	 */
	protected void swapItem(byte heroIndex, byte slotIndex, byte[] data){
		byte item[] = data;
		byte old[] = game.heroes[heroIndex].slots[slotIndex];
		game.hero.queue.removeElement(data);
		game.hero.queue.addElement(old);
		game.heroes[heroIndex].slots[slotIndex] = item;
	}


	void loadSocketGems() {
		clearSelection();

		for (int k = 0; k < game.hero.counts.length; k++){
		if (game.hero.counts[k][2] > 0 && game.hero.counts[k][1] == 6)
			{
				entries.addElement(game.hero.counts[k]);
			}
		}

	}

	/**
	 * Shop rows are built as id, price and kind. Table rows start at 1, so row 0 is never listed,
	 * and the unit list has count 1 for every row. The visible row count assumes the header and
	 * padding: panelHeight 230, headerSize 46, rowPadding 8 and lineHeight 16 give
	 * (230-46-8-16-8-2-4)/18 = 8 rows.
	 */
	void loadItemList(byte shopIndex){
		clearSelection();

		if (subMode == 0){
			for (int i = 1; i < game.canvas.equipTable.size(); i ++)
			{
				// Bit shopIndex of the flags tells whether this shop sells the entry.
				if((canvas.lookup(canvas.equipTable, i, 12, 0, null, false) >> game.shopIndex & 1) == 1) {
					byte[] item = new byte[3];
					item[0] = (byte)i;
					item[1] = (byte)canvas.lookup(canvas.equipTable, i, 11, 0, null, false);
					item[2] = (byte)canvas.lookup(canvas.equipTable, i, 1, 0, null, false);
					entries.addElement(item);
				}
			}
		}else if (subMode == 1){


			for (int i = 1; i < game.canvas.itemTable.size(); i ++){
			int k = canvas.lookup(canvas.itemTable, i, 7, 0, null, false);


				// Shop list 1 keeps items of kind 4 and list 2 keeps kinds 5 and 6, each only
				// where bit shopIndex of column 7 is set.
				if(canvas.lookup(canvas.itemTable, i, 1, 0, null, false) == 4 && (k >> game.shopIndex & 1) == 1)
				{
			        byte[] item = new byte[3];
			        item[0] = (byte)i;
			        item[1] = (byte)canvas.lookup(canvas.itemTable, i, 6, 0, null, false);
			        item[2] =(byte)canvas.lookup(canvas.itemTable, i, 1, 0, null, false);
			        entries.addElement(item);

				}
			}
		}else if (subMode == 2){
				for (int i = 1; i < game.canvas.itemTable.size(); i ++)
				{
					int k = canvas.lookup(canvas.itemTable, i, 7, 0, null, false);
					int k2 = canvas.lookup(canvas.itemTable, i, 1, 0, null, false);
					if((k2 == 5 || k2 == 6) && (k >> game.shopIndex & 1) == 1)
					{

	                    byte[] item = new byte[3];
	                    item[0] = (byte)i;
	                    item[1] = (byte)canvas.lookup(canvas.itemTable, i, 6, 0, null, false);
	                    item[2] =(byte)canvas.lookup(canvas.itemTable, i, 1, 0, null, false);
	                    entries.addElement(item);


				}

			}
		}else if (subMode == 7){
			for(int i = 0; i< game.canvas.unitTable.size(); i++){
				int k = canvas.lookup(canvas.unitTable, i, 0, 0, null, false);
                byte[] item = new byte[3];
                item[0] = (byte)i;
                item[1] = (byte)k;
                item[2] =1;
                entries.addElement(item);
			}
		}

		activeIndex = 0;
		visibleRows = (short)((panelHeight - headerSize - rowPadding - this.canvas.lineHeight - rowPadding - 2 - rowPadding/2)/(this.canvas.lineHeight+2));
		if(subMode == 3)visibleRows=(short)2;
	}


	/**
	 * Up and down move the cursor with wrap-around and slide the page so the cursor stays visible.
	 * With 10 entries and 4 rows, moving down from 3 makes 4, and 4 >= 0+4 moves the page to 1.
	 * Moving up from 0 gives cursor 9 and page 6. A page that comes out negative is clamped to 0.
	 */
	void scrollList(Vector list, int direction) {
		if(direction == 50 || direction == -1){
			entryCursor--;
			if(entryCursor < 0){
				entryCursor = (short)(list.size()-1);
				pageIndex = (byte) (list.size()-visibleRows);
			}
			if(entryCursor - pageIndex < 0){
				pageIndex--;
			}
			if(pageIndex < 0){
				pageIndex = 0;
			}
			lastScrollX = (short)this.canvas.lineHeight;
		}else
		if(direction == 56 || direction == -2){

			// A list of one entry or none ignores the down key, and at most one row is never
			// scrolled past.
			if(list.size() > 1){
				entryCursor++;
				lastScrollX = (short)this.canvas.lineHeight;
				if(entryCursor > list.size()-1){
					entryCursor = 0;
					pageIndex = 0;
				}
				if(entryCursor >= visibleRows+pageIndex)
					pageIndex++;
				if(list.size() > visibleRows){
					if(pageIndex > list.size()-visibleRows){pageIndex = (byte)(list.size()-visibleRows);
					}
				}else{pageIndex = 0;
				}

			}
			}

		}

/**
 * Moves the result text one line per key; the page index stops at the last line and never goes
 * below 0.
 */
void scrollPage(Vector list, int direction) {
	if(direction == 50 || direction == -1){
		pageIndex--;
		if(pageIndex < 0){
			pageIndex = 0;
		}lastScrollX = (short)this.canvas.lineHeight;
	}else if(direction == 56 || direction == -2){
		if(list.size() > 1){pageIndex++;if(pageIndex >= list.size()){pageIndex--;}
		}
	}
}

	/**
	 * Category 4 lists the hero's spare equipment; a filter n above 0 keeps only pieces whose byte
	 * 1 is n-1, the slot being equipped. Categories 5, 6 and 7 list owned items of kind 4, kinds 5
	 * and 6, and kind 7, leaving out empty stacks.
	 */
	protected void openPanel(int category, int filter) {
		clearSelection();
		activeIndex = 1;
		if(category == 4){
			if(filter == 0){
				for(int i = 0; i< game.hero.queue.size(); i++){
					entries.addElement(game.hero.queue.elementAt(i));
				}
			}else{
				for(int i = 0; i< game.hero.queue.size(); i++){
					if(((byte[])game.hero.queue.elementAt(i))[1] == (filter-1)){
						entries.addElement(game.hero.queue.elementAt(i));
					}
				}
			}

		}else if(category == 5){
			for(int i = 0; i< game.hero.counts.length; i++){
				if (game.hero.counts[i][2] > 0 && game.hero.counts[i][1] == 4){
					entries.addElement(game.hero.counts[i]);
				}
			}
		}	else if(category == 6){
		for(int i = 0; i< game.hero.counts.length; i++){
			if (game.hero.counts[i][2] > 0 && (game.hero.counts[i][1] == 5 || game.hero.counts[i][1] == 6)){
				entries.addElement(game.hero.counts[i]);
			}
		}
	}else if(category == 7){
		for(int i = 0; i< game.hero.counts.length; i++){
			if (game.hero.counts[i][2] > 0 && game.hero.counts[i][1] == 7){
				entries.addElement(game.hero.counts[i]);
			}
		}
	}}

	/**
	 * Leaving any menu passes canvas.returnMode to statusField, resets the cursors, clears every
	 * pending dialog and sets canvas.pendingDisplay.
	 */
	void closeScreen() {
		this.showHeader = false;
		canvas.clearSelection();
		game.statusField(0,this.canvas.returnMode, true);
		pageIndex = (byte)0;
		entryCursor = (short)0;
		currentType = -1;
		previousMode = 0;
		screenState = 0;
		game.dialogs.removeAllElements();
		this.canvas.pendingDisplay = 1;
	}

	/**
	 * addExpStep runs until expState turns 1, so all remaining experience is handed out at once.
	 * Then the first hero flagged in levelUpStats opens the level-up screen 11; with no level-ups
	 * the battle ends.
	 */
	protected void finishExpGain() {
		while(expState==0){
			addExpStep();
		}
		boolean flag = false;
		for(int i=0; i<levelUpStats.length; i++){
			if(levelUpStats[i][4]>=1){
				flag = true;
				targetUnit = (byte)i;
				break;
			}
		}
		if(flag){
			descLines.removeAllElements();
			wrappedLines.removeAllElements();
			game.screenState = 11;
		}else{
			finishScreen();
		}
		clearSelection();
	}

	/**
	 * Four frames of opening animation at 100 ms play before the command runs. Command 0 reopens
	 * the skill list and at once retries the slot stored in the hero's pendingId, so the last
	 * skill is repeated.
	 */
	protected void confirmMenu() {
		openFrames = (byte)4;
		menuAnimState = 3;
		timer = 0;
		while(openFrames>0){
			openFrames--;
			canvas.refresh();
			canvas.pause(100);
		}menuAnimState = 0;

		switch(game.menuCursor){
		case 0:
			openBattleList(4);
			slideOffset = (short)0;
			if(entries.size()==0)return;
			attemptItem((short)game.heroes[game.turnPhase].pendingId);
			break;
		case 1:
			game.screenState = 4;
			openBattleList(game.screenState);
			break;
		case 2:
			game.screenState = 5;
			openBattleList(game.screenState);
			break;
		case 3:
			game.screenState = 3;
			subMode = (byte)1;
			for(int i = 1; i<game.canvas.itemTable.size(); i++){
				int k = canvas.lookup(canvas.itemTable, i, 7, 0, null, false);

				// Shop items in battle are the kind-4 items with bit 5 of column 7 set.
				if(canvas.lookup(canvas.itemTable, i, 1, 0, null, false) == 4 && (k >> 5 & 1) == 1)
				{
			        byte[] item = new byte[3];
			        item[0] = (byte)i;
			        item[1] = (byte)canvas.lookup(canvas.itemTable, i, 6, 0, null, false);
			        item[2] =(byte)canvas.lookup(canvas.itemTable, i, 1, 0, null, false);
			        entries.addElement(item);

				}
			}
			visibleRows = (short)((panelHeight - headerSize-columnWidth - this.canvas.lineHeight - rowPadding*2-6)/(this.canvas.lineHeight+2));
			break;
		case 4:
			tryEscape();
			break;
		}

	}

	/**
	 * Main-menu input: -7 backs out of the current page, confirm acts on it, and direction keys go
	 * to navigateMainMenu.
	 */
	protected void handleMainMenu(int command, int action){
		currentType = 2;
		switch(command){
		case -7:
			switch(subMode){
			case 0:
				closeScreen();
				break;
			case 1:
			case 4:
			case 5:
				if(subMode==5){
					game.randomBelow(0);
				}
				resetState();
				break;
			case 2:
				switch(useStage){
				case 0:
					resetState();
					break;
				case 1:
					// Backing out while a target is chosen sets useStage 2, which paintItems turns
					// back into the list after a few paints.
					useStage = 2;
					timer = 0;
					break;
				}
				break;
			case 3:
				switch(subState){
				case 0:
					resetState();
					break;
				case 1:
					subState--;
					clearSelection();
					break;
				}
				break;
			case 6:
				switch(subState){
				case 0:
					resetState();
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					subState = 0;
					canvas.itemScroll = 0;
					break;
				}
				break;
			}
			canvas.clearSelection();
			break;
		case -6:
		case -5:
		case 53:
			switch(subMode){
			case 0:
				advanceMode();
				break;
			case 1:
				resetState();
				break;
			case 2:
				useSelectedItem();
				break;
			case 3:
				switch(subState){
				case 0:
					subState++;
					openPanel(4, targetIndex+1);
					break;
				case 1:
					if(entries.size()==0){
						canvas.clearSelection();
						break;
					}
					// The hero's stateBytes[5] must be at least the piece's byte 3 for the swap;
					// otherwise message 205 is shown.
					if(game.heroes[unitIndex].stateBytes[5]>=((byte[])entries.elementAt(entryCursor))[3]){
						swapItem(unitIndex, targetIndex, (byte[])entries.elementAt(entryCursor));
						game.heroes[unitIndex].recalcStats((Unit)game.heroes[unitIndex]);
						MessageDialog.getInstance(game).show(game.stringTable[206], null, 2);
						subState--;
						break;
					}
					MessageDialog.getInstance(game).show(game.stringTable[205], null, 2);
					break;
				}
				break;
			case 4:
				resetState();
				break;
			case 5:
				resetState();
				break;
			case 6:
				if(subState==0){
					// The three system options map to subState 1 to 3. Option 0 runs
					// game.runMenuLoop at once, and a result of 1 returns to the top menu; the
					// other two stay open until confirm resets subState.
					subState = (byte)(useStage+1);
					if(subState==1){
						canvas.titleIndex = 3;
						game.menuLocked = true;
						byte result = game.runMenuLoop(false);
						game.menuLocked = false;
						if(result==1){
							resetState();
						}
						subState = 0;
					}
				}else{
					subState = 0;
				}
				break;
			}
			canvas.clearSelection();
			break;
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			navigateMainMenu(command);
			break;
		}
		game.dirtyFlags |= 1;
	}

	protected void navigateMainMenu(int command){
		switch(subMode){
		case 0:
			// The top menu wraps over eight rows, 0 to 7.
			menuSize = 8;
			if(command == 50 || command == -1){
				menuSelection--;
				if(menuSelection<0)menuSelection = (byte)(menuSize-1);
			}else if(command == 56 || command == -2){
				menuSelection++;
				if(menuSelection>=menuSize)menuSelection = 0;
			}
			break;
		case 1:
			if(command == -3 || command == 52){
				unitIndex = game.previousActiveHero(unitIndex);
				cursorStart = 0;
			}else if(command == -4 || command == 54){
				unitIndex = game.nextActiveHero(unitIndex);
				cursorStart = 0;
			}
			break;
		case 2:
			if(useStage==0){
				// Left and right cycle the four item categories 0 to 3 and reload the list, then
				// the same key is also passed to scrollList.
				if(command == -3 || command == 52){
					subState--;
					if(subState<0)subState = 3;
					openCategory(subState, 0);
				}else if(command == -4 || command == 54){
					subState++;
					if(subState>3)subState = 0;
					openCategory(subState, 0);
				}
				scrollList(entries, command);
				break;
			}
			if(useStage==1&&optionIndex==0){
				if(command == 50 || command == -1){
					itemTarget--;
					if(itemTarget<0)itemTarget = (byte)(itemTargetCount-1);
				}else if(command == 56 || command == -2){
					itemTarget++;
					if(itemTarget>=itemTargetCount)itemTarget = 0;
				}
			}
			break;
		case 3:
			switch(subState){
			case 0:
				if(command == -3 || command == 52){
					unitIndex = game.previousActiveHero(unitIndex);
				}else if(command == -4 || command == 54){
					unitIndex = game.nextActiveHero(unitIndex);
				}
				if(command == 50 || command == -1){
					targetIndex--;
					lastScrollX = 0;
					if(targetIndex<0)targetIndex = (byte)(visibleRows-1);
				}else if(command == 56 || command == -2){
					targetIndex++;
					lastScrollX = 0;
					if(targetIndex>=visibleRows)targetIndex = 0;
				}
				break;
			case 1:
				scrollList(entries, command);
				break;
			}
			break;
		case 4:
			if(command == -3 || command == 52){
				unitIndex = game.previousActiveHero(unitIndex);
				openCategory(4, 0);
			}else if(command == -4 || command == 54){
				unitIndex = game.nextActiveHero(unitIndex);
				openCategory(4, 0);
			}
			scrollList(entries, command);
			break;
		case 5:
			scrollList(entries, command);
			listScroll = 0;
			// Left and right jump a whole page.
			if(command == 52 || command == -3){
				// Forward jumps stop early: with 20 entries and 5 rows, pages go 0, 5 and 10,
				// because 15 < 15 fails.
				pageIndex -= visibleRows;
				entryCursor -= visibleRows;
				if(pageIndex<0){
					pageIndex = 0;
					entryCursor = 0;
				}
			}else if((command == 54 || command == -4) && pageIndex+visibleRows < entries.size()-visibleRows){
				pageIndex += visibleRows;
				entryCursor += visibleRows;
			}
			break;
		case 6:
			switch(subState){
			case 0:
				if(command == 50 || command == -1){
					useStage--;
					if(useStage<0)useStage = 2;
				}else if(command == 56 || command == -2){
					useStage++;
					if(useStage>=3)useStage = 0;
				}
				break;
			case 2:
				// Any direction key on the sound option toggles it and saves. Muting sets
				// soundEnabled back to true around playMusic(-1, -1) and then to false again.
				this.canvas.soundEnabled = !this.canvas.soundEnabled;
				game.saveGame();
				if(this.canvas.soundEnabled){
					this.canvas.playMusic(this.canvas.musicTrack, -1);
					break;
				}
				this.canvas.soundEnabled = true;
				this.canvas.playMusic(-1, -1);
				this.canvas.soundEnabled = false;
				break;
			case 3:
			case 4:
				// The help text scrolls within canvas.optionCount positions, which paintSystem
				// works out from the number of lines.
				this.canvas.itemScroll = GameCanvas2.moveCursor(this.canvas.itemScroll, this.canvas.optionCount, command, 2);
				break;
			}
			break;
		case 8:
			scrollList(entries, command);
			break;
		}
		this.canvas.clearSelection();
	}

	/**
	 * Item use goes in stages. Stage 0 checks the item and gathers targets. Stage 1 applies it to
	 * the chosen hero, or to everyone when optionIndex is 1, and animates the change.
	 */
	protected void useSelectedItem() {
		if(entries.size()==0){
			canvas.clearSelection();
			return;
		}
		if(subState==0){
			if(useStage==0){
				if(prepareItemUse(((byte[])entries.elementAt(entryCursor)))){
					useStage++;
					animStart = animTarget;
					timer = 0;
				}
			}else if(useStage==1){
				// stats[3..6] of every hero are saved first, so the animation can grow from the
				// old values.
				for(int i=0; i<game.heroes.length; i++){
					for(int j=0; j<4; j++){
						statSnapshot[i][j] = game.heroes[i].stats[3+j];
					}
				}
				if(optionIndex==0){
					UnitBuilder target = (UnitBuilder)game.itemTargets.elementAt(itemTarget);
					game.useItem(((byte[])entries.elementAt(entryCursor))[0], target.rankIndex, true, (byte)0);
					useStage = (byte)3;
				}else{
					game.useItem(((byte[])entries.elementAt(entryCursor))[0], (byte)0, true, (byte)0);
					useStage = (byte)3;
				}
				if(game.hero.counts[((byte[])entries.elementAt(entryCursor))[0]][2]==0)openCategory(subState,0);
				animFrame=0;
				if(useStage==3){
					// Animate the stat bars towards their new values.
					while(animFrame<20){
						// For frames 0 to 15, each changed stat moves to old + delta*frame/15: HP
						// 40 with a delta of 30 reads 50 at frame 5. The first two stats are
						// capped at stats[5+j], and the other two at 9999.
						if(animFrame<=15){
							for(int i=0; i<game.heroStats.length; i++){
								for(int j=0; j<4; j++){
									if(game.heroStats[i][j]!=0){
										game.heroes[i].stats[3+j] = (short)(statSnapshot[i][j]+game.heroStats[i][j]*animFrame/15);
										if(j<2){
											if(game.heroes[i].stats[3+j]>game.heroes[i].stats[5+j]){
												game.heroes[i].stats[3+j] = game.heroes[i].stats[5+j];
											}
										}else{
											if(game.heroes[i].stats[3+j]>9999){
												game.heroes[i].stats[3+j] = (short)9999;
											}
										}
									}
								}
							}
						}
						animFrame++;
						canvas.pause(50);
						canvas.refresh();
					}
					useStage=(byte)2;
					animFrame=0;
				}
			}
		}
	}

	/**
	 * subMode starts at 0 here, so it becomes menuSelection+1: row 0 opens page 1 and row 6 gives
	 * 7, which saves and returns to the top menu.
	 */
	protected void advanceMode(){
		cursorBase = cursorStart;
		subMode+=menuSelection+1;
		switch(subMode){
		case 2:
			subState = (byte)0;
			openCategory(subState, 0);
			break;
		case 3:
			// The current combat values are saved so the equipment page can show each stat as old
			// > new after a swap.
			for(int i=0; i<game.heroes.length; i++){
				for(int j=0; j<4; j++){
					statSnapshot[i][4+j] = game.heroes[i].stats[7+j];
				}
				statSnapshot[i][0] = (short)game.heroes[i].calcAttack(game.heroes[i]);
				statSnapshot[i][1] = (short)game.heroes[i].calcMagicPower(game.heroes[i]);
				statSnapshot[i][2] = (short)game.heroes[i].calcDefense(game.heroes[i]);
				statSnapshot[i][3] = game.heroes[i].stats[16];
			}
			visibleRows = (short)4;
			break;
		case 4:
			openCategory(4, 0);
			break;
		case 5:
			openCategory(5, 0);
			break;
		case 7:
			subMode = (byte)0;
			canvas.saveGame(true);
			break;
		case 8:
			subMode = (byte)0;
			// The quit confirmation is shown with layoutMode 22 and fixedLayout set; fixedLayout
			// is cleared whatever the answer.
			canvas.layoutMode = 22;
			canvas.fixedLayout = true;
			if(MessageDialog.getInstance(game).showConfirm(game.stringTable[208], 2)){
				game.canvas.quitGame();
			}
			canvas.fixedLayout = false;
			break;
		}

	}
	/**
	 * On success, eventCounts[2] goes up and 16 frames play in which every fourth frame gives the
	 * next standing hero setAction(0, 0, 1), before the battle closes. On failure a header with
	 * message 109 shows for 15 frames, the turn ends and stats[14] is zeroed.
	 */
	protected void tryEscape(){
		int k = 0;
		if(escapeAllowed){
			k = 50;
		}
		if(game.rollChance(k)){
			game.eventCounts[2]++;
			game.canvas.endBattle();
			game.screenState = -1;
			int index = game.turnPhase;
			for(int i=16; i>0; i--){
				if(i%4==0){
					game.heroes[index].setAction(0, 0, 1);
					index++;
					if(index>=3)index = 0;
					while(!game.heroes[index].alive||game.heroes[index].isDead()){
						index++;
						if(index>=3)index = 0;
					}
				}
				game.script.advanceFrame(true);
			}
			finishScreen();
			return;
		}
		title = game.stringTable[109];
		textWidth = (short)(byte)(game.canvas.font.stringWidth(title)+22);
		showHeader = true;
		headerFrames = 0;
		k = 15;
		while(k>0){
			k--;
			game.script.advanceFrame(true);
		}
		game.heroes[game.turnPhase].finishTurn();
		game.heroes[game.turnPhase].stats[14] =0;
		targetMode = 0;
		game.menuCursor=(byte)0;
		game.screenState = -1;
	}
	protected void nextLevelUp(){

		// Screens 240 pixels wide or more leave after the first level-up screen; narrower ones
		// step through each later hero flagged in levelUpStats.
		if(GameCanvas2.screenWidth >= 240){
			finishScreen();
		}else{
			targetUnit++;
			if(targetUnit<game.heroes.length){
				do{
					if(levelUpStats[targetUnit][4]!=0){
						return;
					}
					targetUnit++;
				}while(targetUnit<game.heroes.length);
				finishScreen();
				return;
			}
			finishScreen();
		}
	}
	/**
	 * Target codes below 3 aim at one hero, starting from the hero whose turn it is; any other
	 * code aims at all heroes.
	 */
	protected void setMessageTarget(byte target) {
		if(target < 3){
			targetUnit = game.turnPhase;
			targetMode = 3;
			message = game.stringTable[113 + game.heroes[targetUnit].stateBytes[20]-1];
		}else{
			targetMode = 4;
			message = game.stringTable[50];
		}

	}

	/**
	 * Only the first living hero gets finishTurn and a cleared selection. The map is then reloaded
	 * at the grid cell under mapX and mapY, with the state saved before the battle.
	 */
	protected void finishScreen(){
		for(int i=0; i<game.heroes.length; i++){
			if(game.heroes[i].alive){
				game.heroes[i].finishTurn();
				game.heroes[i].selected = -1;
				break;
			}
		}

		canvas.cursorActive = true;
		game.menuCursor = (byte)0;
		MapRenderer.needsRebuild = true;
		this.closeScreen();
		game.screenState = -1;
		game.gameState = game.stateBeforeBattle;
		short[] k2 = new short[2];
		game.screenToGrid(game.mapX,game.mapY,k2,true);
		game.script.loadMap(game.returnLevel, k2[0], k2[1],game.hero.stateBytes[9]);
	}

	/**
	 * The name is looked up in column 0 of the unit table by the enemy's stateBytes[20] and
	 * replaces the message.
	 */
	protected void showEnemyName(byte index){

		String buffer[] = {""};
		game.canvas.lookup(game.canvas.unitTable, game.enemies[index].stateBytes[20], 0, 0, buffer, false);
		message = "";
		appendMessage(buffer[0]);
	}

	void appendMessage(String m){
		message = message+m;
		int k = this.canvas.font.stringWidth(message);
		// Text wider than the screen scrolls.
		if(k>GameCanvas2.screenWidth-30){
			messageOverflow = true;
			messageScroll = 40;
		}else{
			messageOverflow = false;
		}
	}
	/**
	 * A skill costs calcMpCost of its bytes 1, 8 and 3, paid from the current hero's stats[4].
	 * Column 1 of the skill table below 2 means one enemy: the last target is kept if it still
	 * stands, and otherwise the first standing enemy is chosen. Any other value targets all
	 * enemies.
	 */
	protected void attemptItem(short slot){
		int k =game.hero.calcMpCost(((byte[])entries.elementAt(slot))[1],((byte[])entries.elementAt(slot))[8],((byte[])entries.elementAt(slot))[3]);
		if(game.heroes[game.turnPhase].stats[4]<k){
			MessageDialog.getInstance(game).show(game.stringTable[107], null, 2);
			menuAnimState=(byte)1;
			return;
		}
		if((byte)game.canvas.lookup(game.canvas.skillTable, ((byte[])entries.elementAt(slot))[0], 1, 0, null, false)<2){
			targetMode=1;
		if(game.heroes[game.turnPhase].selected<0){
			for(int i=0; i<game.enemies.length; i++){
				if(game.enemies[i]!=null&&!game.enemies[i].isDead()){
					targetUnit = (byte)i;
					break;
				}
				}
			}else{
			byte previous = game.heroes[game.turnPhase].selected;
			if(game.enemies[previous]==null||game.enemies[previous].isDead()){
				for(int i=0; i<game.enemies.length; i++){
					if(game.enemies[i]!=null&&!game.enemies[i].isDead()){
						targetUnit = (byte)i;
						break;
				}
			}
			}else{
				targetUnit = previous;
			}}
			game.heroes[game.turnPhase].selected =targetUnit;
			showEnemyName(targetUnit);

	}else{targetMode=2;
			message = "";
			appendMessage(game.stringTable[108]);
		}
		game.screenState = (byte)8;
		selectedSlotIndex = (byte)slot;
	}



	/**
	 * Column 3 decides the kind: values above 2 other than 10 and 11 cannot be used here. Kind 11
	 * is used at once with no target. Kind 10 aims at heroes that are in the party but down, and
	 * other kinds at standing heroes. Column 2 below 3 means one target.
	 */
	boolean prepareItemUse(byte[] item) {
		stepCount=0;
		int k =game.canvas.lookup(game.canvas.itemTable, item[0], 3, 0, null, false);
		if(k>2&&k!=10&&k!=11){
			MessageDialog.getInstance(game).show(game.stringTable[209], null, 2);

			return false;
		}
		if(k==11){
			game.useItem(item[0],(byte)0,true,(byte)0);
			if(game.hero.counts[item[0]][2]==0)openCategory(subState,0);
			return false;
		}
		if(k==10){
			// Revival items target fallen heroes.
			itemTargetCount = canvas.ui.countFallenHeroes();
			if(itemTargetCount==0){
				MessageDialog.getInstance(game).show(game.stringTable[210], null, 2);

				return false;
			}
			game.itemTargets.removeAllElements();
			for(int i=0; i<game.heroes.length; i++){
				if(game.heroes[i].alive&&game.heroes[i].isDead()){
					game.itemTargets.addElement(game.heroes[i]);
				}
			}
			stepCount = 1;
		}else{
			itemTargetCount = canvas.ui.countStandingHeroes();
			game.itemTargets.removeAllElements();
			for(int i=0; i<game.heroes.length; i++){
				if(game.heroes[i].alive&&!game.heroes[i].isDead()){
					game.itemTargets.addElement(game.heroes[i]);
				}
			}
		}
		if(game.canvas.lookup(game.canvas.itemTable, item[0], 2, 0, null, false)<3){
			optionIndex = 0;
		}else{optionIndex = 1;}
		return true;
	}


	/**
	 * Item categories 0 to 3 map to panels 5, 4, 6 and 7. Category 4 lists the hero's skills up to
	 * the first row with byte 1 zero, and category 5 lists the flags.
	 */
	void openCategory(int category, int filter) {
		if(category == 0){
			openPanel(5, filter);
		}else if(category == 1){
			openPanel(4, filter);
		}else if(category == 2){
			openPanel(6, filter);
		}else if(category == 3){
			openPanel(7, filter);
		}else if(category == 4){
				clearSelection();
				for(int i=0; i<game.heroes[unitIndex].skills.length && game.heroes[unitIndex].skills[i][1]!=0; i++){
						entries.addElement(game.heroes[unitIndex].skills[i]);
				}
				visibleRows = (short)((panelHeight - columnWidth-rowPadding-15 - headerSize-19)/(this.canvas.lineHeight+2));

			}
			else if(category==5){
			clearSelection();
			for(int i=0; i<game.flags.length; i++){
				byte[] item = {game.flags[i],0};
			entries.addElement(item);
			}
		visibleRows = (short)((panelHeight - columnWidth-rowPadding-8 - this.canvas.lineHeight)/(this.canvas.lineHeight+2));
		// One page is added even when the list divides evenly: 20 flags with 7 rows give 20/7+1 =
		// 3.
		pageCount = (byte)(entries.size()/visibleRows+1);
		}
		}

	/**
	 * The bar heights must be set before layoutBattleSlots. With the defaults the bottom bar is
	 * 6+8+6+4+10+10+4+18 = 66 pixels. columnGap is (width-144)/8, so 12 on a 240 screen, with
	 * rowGap 36 and bottomMargin 66-6-8-18-2 = 32.
	 */
	protected void layoutPanel() {
		BattleScreen.topBarHeight = (byte)(this.canvas.lineHeight+4);
		BattleScreen.bottomBarHeight = (byte)(columnWidth+rowPadding+6+4*rowsPerPage+2*iconSize+2*labelSize+iconGap+labelGap);
		columnGap = (byte)((GameCanvas2.screenWidth-buttonHeight*3)/8);
		rowGap = (byte)(3*columnGap);
		bottomMargin = (byte)(BattleScreen.bottomBarHeight - columnWidth-rowPadding-labelGap-2);
		headerHeight = 10;
		game.layoutBattleSlots(BattleScreen.topBarHeight, BattleScreen.bottomBarHeight);
		game.syncUnitPositions();
		game.dirtyFlags = 3;
		contentOffset = (byte)((GameCanvas2.screenHeight-BattleScreen.topBarHeight-BattleScreen.bottomBarHeight - panelHeight)/2);
			// On screens 220 pixels tall or less, the panel is pulled up over the top bar instead
			// of centred.
			if(GameCanvas2.screenHeight<=220)contentOffset = (byte)-BattleScreen.topBarHeight;
	}

	protected void initLayout() {
		panelX = (short)0;
		panelY = (short)0;
		panelWidth = GameCanvas2.screenWidth;
		panelHeight = GameCanvas2.screenHeight;
		// Larger screens use a centred panel of fixed size.
		if(GameCanvas2.screenWidth>208){
			panelWidth = (short)190;
			panelHeight = (short)230;
			panelX = (short)((GameCanvas2.screenWidth - panelWidth)/2);
			panelY = (short)((GameCanvas2.screenHeight - panelHeight)/2);

		}else if(GameCanvas2.screenWidth==208){
			panelWidth = (short)176;
			panelHeight = (short)208;
			panelX = (short)((GameCanvas2.screenWidth - panelWidth)/2);
			panelY = (short)((GameCanvas2.screenHeight - panelHeight)/2);
}

		stepCount = 0;
		optionIndex = 0;
		subMode = (byte)0;
		subState = (byte)0;
		itemScroll = 0;
		previousMode = (byte)0;
		slotCells = new byte[3];
			pageIndex = (byte)0;
	visibleRows = (short)0;
		activeIndex = (byte)0;
		entryCursor = (short)0;

		int k;
		// Screens 128 pixels wide or less reserve one text line in the header, and the rest two: a
		// line height of 16 gives 46.
		if(GameCanvas2.screenWidth<=128)k = 1;else{k = 2;}
		headerSize = (byte)(this.canvas.lineHeight*k+14);
	}

		/**
		 * Works out battle rewards and moves to the result screen 10. Per enemy, experience is
		 * (level-1)*k*b26/140 + b26 + (b26-10)^2 and gold is (level-1+b25)*(b25-9). With
		 * stateBytes[5] 3, k 70 and stateBytes[26] 12, that gives 12+12+4 = 28 experience;
		 * stateBytes[25] 12 gives (2+12)*3 = 42 gold.
		 */
		void computeRewards() {
		boxWidth = (short)150;
		boxHeight = (short)(rowPadding*3+(this.menuRows-1)*(this.canvas.lineHeight+boxPadding+4));
		boxX = (short)((GameCanvas2.screenWidth - boxWidth)/2);
	boxY = (short)(BattleScreen.topBarHeight+ (GameCanvas2.screenHeight - BattleScreen.bottomBarHeight - BattleScreen.topBarHeight - boxHeight)/2);

		game.eventCounts[0]++;
		// eventCounts[6] keeps the largest lastBattle[0] seen so far, and eventCounts[5] counts
		// battles where lastBattle[1] is 0.
		if(game.lastBattle[0]>game.eventCounts[6]){
			game.eventCounts[6] = game.lastBattle[0];
		}
		if(game.lastBattle[1]==0){
			game.eventCounts[5]++;
		}
		rewardGold = 0;
		rewardExp = 0;
	drops = (byte[][])null;
	drops = new byte[3][3];
		for(int d=0; d<game.enemies.length; d++){
			if(game.enemies[d]!=null){
	int k = game.canvas.lookup(game.canvas.unitTable, game.enemies[d].stateBytes[20], 17, 0, null, false);
			int j = ((game.enemies[d].stateBytes[5]-1)*k*game.enemies[d].stateBytes[26]/140 + game.enemies[d].stateBytes[26])+(game.enemies[d].stateBytes[26]-10)*(game.enemies[d].stateBytes[26]-10);
			int i =((game.enemies[d].stateBytes[5]-1 + game.enemies[d].stateBytes[25])*(game.enemies[d].stateBytes[25]-9));
			rewardGold = rewardGold+i;
			rewardExp = rewardExp+j;
			rollDrops(drops,game.enemies[d]);
	}
		}
		// Bonus percentages from instructions of type 10 (gold) and 11 (experience).
		int j = 0;
		int i = 0;
			for(int d=0; d<game.heroes.length; d++)
{
			if(game.heroes[d].alive&&!game.heroes[d].isDead()){
				for(int b=0; b<game.heroes[d].slots.length; b++){
					for(int t=0; t<3; t++){
						if(game.heroes[d].slots[b][5+t*2]==10)j=j+game.heroes[d].slots[b][6+t*2];
						if(game.heroes[d].slots[b][5+t*2]==11)i=i+game.heroes[d].slots[b][6+t*2];
					}
	}}}
		// Merge identical drops into one stack.
		for(int k2=0; k2<drops.length; k2++)
	{
			if(drops[k2][0]!=0){
				for(int k1=k2+1; k1<drops.length; k1++){

					// A merged row takes the count, and the duplicate row is zeroed so later loops
					// skip it.
					if(drops[k2][0]==drops[k1][0]&&drops[k2][1]==drops[k1][1]){
						drops[k2][2]++;
						drops[k1][0] = (byte)0;
						drops[k1][2] = (byte)0;
					}
		}
	}}

		int k = 0;
		for(int k2=0; k2<drops.length; k2++){
	if(drops[k2][0]!=0){
		int ii = 0;
		if(drops[k2][0]==2){
			ii = game.canvas.lookup(game.canvas.equipTable, drops[k2][1], 1, 0, null, false);
		}else if(drops[k2][0]==4){
					ii = game.canvas.lookup(game.canvas.itemTable, drops[k2][1], 1, 0, null, false);
	 		}k++;
	 	// Each drop goes to the hero through applyAction only when canChangeStat allows it, and k
	 	// counts the drop rows so the heading appears only when there are drops.
	 	if(game.script.canChangeStat(drops[k2][1], ii, drops[k2][2],false)){
		game.hero.applyAction(drops[k2][1], ii, drops[k2][2]);
	}}}

		// The bonus applies before the tripling: 100 experience with 20 percent bonus gives 120,
		// then 360. Gold takes its bonus, then is multiplied by difficulty and divided by
		// goldDivisor with integer division.
		rewardExp = rewardExp*(100+i)/100;
	rewardExp = rewardExp*3;
		rewardGold = rewardGold*(100+j)/100;
		rewardGold = rewardGold*game.difficulty/game.goldDivisor;
	game.hero.gold+=rewardGold;
		descLines.removeAllElements();
		wrappedLines.removeAllElements();
		if(k>0){
			descLines.addElement(game.stringTable[112] + game.lineBreak);
			for(int k2=0; k2<drops.length; k2++)
{
				if(drops[k2][0]!=0){
		String nameBuffer[] = {""};
			if(drops[k2][0]==2){
				game.canvas.lookup(game.canvas.equipTable, drops[k2][1], 0, 0, nameBuffer, false);

	}else if(drops[k2][0]==4){
					game.canvas.lookup(game.canvas.itemTable, drops[k2][1], 0, 0, nameBuffer, false);
		 		}
		descLines.addElement(""+game.refMark+2+nameBuffer[0]+game.boldMark+" x"+drops[k2][2]+game.lineBreak);
	}
}
}
		for(int k2=0; k2<game.statusTable.length; k2++)
	{
			// Each nonzero statusTable entry is a 1-based skill index of that hero, listed with
			// its byte 1 between strings 117 and 118.
			for(int k1=0; k1<game.statusTable[k2].length; k1++){
				if(game.statusTable[k2][k1]==0)continue;
				String nameBuffer[] = {""};
				game.canvas.lookup(game.canvas.skillTable, game.heroes[k2].skills[game.statusTable[k2][k1]-1][0], 0, 0, nameBuffer, false);
				descLines.addElement(""+game.refMark+3+nameBuffer[0]+game.boldMark+game.stringTable[117] +
		game.heroes[k2].skills[game.statusTable[k2][k1]-1][1]+game.stringTable[118]+game.lineBreak);
	}}
		wrapMessage(descLines);
message = "";
game.unlockAvailableSkills();
visibleRows = (short)2;
entryCursor = (short)0;
pageIndex = (byte)0;
// Experience counters, level-up flags and the list cursor are replaced before screen 10 opens, so
// each result screen starts from zero.
expGained = null;
expGained = new int[3];
slideOffset = GameCanvas2.screenWidth;
expState = 0;
levelUpStats = (short[][])null;
levelUpStats = new short[3][5];
game.canvas.endBattle();
game.screenState = 10;
}


/**
 * Lines wrap to the screen width less two row heights and 50 pixels, so 240-20-50 = 170 on a 240
 * screen.
 */
void wrapMessage(Vector elements){
	for(int i=0; i<elements.size(); i++){
		if(i>=elements.size())break;
		String s = (String)elements.elementAt(i);
String result[] = {""};
result = this.canvas.wrapText(s, GameCanvas2.screenWidth - rowHeight*2-50, true, 0, true);
for(int t=0; t<result.length; t++){
	wrappedLines.addElement(result[t]);

	}
	}
}

	/**
	 * The box is sized from the character width so that eight characters and the margins fit. Kind
	 * 4 lists the current hero's skills. Kind 5 lists kind-4 items with a count whose column 2 is
	 * not 2.
	 */
	void openBattleList(int kind){
		entries.removeAllElements();
		slideOffset = GameCanvas2.screenWidth;
		timer = 0;
		lastScrollX = (short)this.canvas.lineHeight;
		boxWidth = (short)(rowHeight*2+this.canvas.charWidth*8+25);
		boxHeight = (short)(rowPadding*3+this.menuRows*(this.canvas.lineHeight+boxPadding+2));
		boxX = (short)((GameCanvas2.screenWidth - boxWidth)/2);
		boxY = (short)(BattleScreen.topBarHeight+ (GameCanvas2.screenHeight - BattleScreen.bottomBarHeight - BattleScreen.topBarHeight - boxHeight)/2);
		targetMode = 0;
		entryCursor = 0;
		visibleRows = (short)this.menuRows;
		if(kind==4){
			for(int i=0; i<game.heroes[game.turnPhase].skills.length && game.heroes[game.turnPhase].skills[i][1]!=0; i++){
				entries.addElement(game.heroes[game.turnPhase].skills[i]);
			}
		}else if(kind==5){
			for(int i=0; i<game.hero.counts.length; i++){
				if(game.hero.counts[i][1]==4&&game.hero.counts[i][2]>0
						&&game.canvas.lookup(game.canvas.itemTable, game.hero.counts[i][0], 2, 0, null, false)!=2){
					entries.addElement(game.hero.counts[i]);
				}
			}
		}
	}

	/**
	 * Drop rows are read until a row with kind 0. The first roll that succeeds fills the first
	 * empty row of drops and returns, so each enemy gives at most one drop and a battle at most
	 * three.
	 */
	void rollDrops(byte[][] table, Unit unit){
		for(int i=0; i<unit.dropTable.length && unit.dropTable[i][0]!=0; i++){
			if(game.rollChance((int)unit.dropTable[i][2])){
				for(int j=0; j<drops.length; j++){
					if(drops[j][2]==0){
						drops[j][0] = unit.dropTable[i][0];
						drops[j][1] = unit.dropTable[i][1];
						drops[j][2] = 1;
						return;
					}
				}
			}
		}
	}

	/**
	 * Each standing hero below maxLevel that has not yet received rewardExp gets a tenth of its
	 * next-level threshold per call, cut so the total does not pass rewardExp. With a threshold of
	 * 200 and a reward of 45, the steps are 20, 20 and 5.
	 */
	protected void addExpStep(){
		int active = 0;
		for(int i=0; i<game.heroes.length; i++){
			if(game.heroes[i].alive&&!game.heroes[i].isDead()&&game.heroes[i].stateBytes[5]<game.hero.maxLevel&&expGained[i]<rewardExp){
				active++;
				int step = game.heroes[i].expCounters[1]/10;
				expGained[i]+=step;
				if(expGained[i]>rewardExp){
					step -= expGained[i]-rewardExp;
				}
				game.heroes[i].expCounters[0]+=step;
				if(game.heroes[i].expCounters[0]>=game.heroes[i].expCounters[1]&&game.heroes[i].stateBytes[5]<99){
					// Stats are captured only at the first level-up, so screen 11 compares against
					// the values from before the battle.
					if(levelUpStats[i][4]==0){
						for(int j=0; j<4; j++){
							levelUpStats[i][j] = game.heroes[i].stats[7+j];
						}
						levelUpStats[i][4] = 1;
					}
					game.heroes[i].configure(0, 0, 0, true);
					// paintHero draws the name in the highlight colour while effectTimer is above
					// 0 and lowers it on each paint.
					game.heroes[i].effectTimer = 5;
				}
			}
		}
		if(active==0){
			expState = 1;
		}
	}

	/**
	 * Keys are dropped while any animation runs or a step is pending. game.dirty ends the screen
	 * at once. Confirm acts on game.screenState: 2 icons, 3 shop, 4 skills, 5 items, 8 and 9
	 * target confirmation, 10 rewards, 11 level-up.
	 */
	protected void handleBattleMenu(int command,int action){
		if(game.dirty){
			finishScreen();
			return;
		}
		if(game.screenState==-1)return;
		if(game.phase<3&&game.nextStep!=-1)return;
		if(slideOffset!=0)return;
		if(game.nextStep>0)return;
		if(slideFrames>0)return;
		if(openFrames>0)return;
		switch(command){
		case -7:
			message = "";
			handleBack();
			break;
		case -6:
		case -5:
		case 53:
			switch(game.screenState){
			case 2:
				confirmMenu();
				break;
			case 3:
				buyInBattle();
				break;
			case 4:
				if(entries.size()==0)return;
				attemptItem(entryCursor);
				break;
			case 5:
				{
					if(entries.size()==0)return;
					byte itemId = ((byte[])entries.elementAt(entryCursor))[0];
					int kind = canvas.lookup(canvas.itemTable, itemId, 3, 0, null, false);
					boolean hasFallen = false;
					// A kind-10 item is refused unless some party hero has stats[3] at 0.
					if(kind==10){
						for(int i=0; i<game.heroes.length; i++){
							if(game.heroes[i].alive&&game.heroes[i].stats[3]==0){
								hasFallen = true;
							}
						}
						if(!hasFallen){
							MessageDialog.getInstance(game).show(game.stringTable[104], null, 2);
							break;
						}
					}
					game.screenState = 9;
					setMessageTarget((byte)game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 2, 0, null, false));
					break;
				}
			case 8:
				message = "";
				if(targetMode==1){
					game.lastTarget = targetUnit;
					game.heroes[game.turnPhase].selected = targetUnit;
				}else{
					// -1 is stored for all-enemy skills; pendingId keeps the slot so command 0 can
					// repeat it later.
					game.lastTarget = -1;
				}
				game.screenState = -1;
				game.heroes[game.turnPhase].startSkill(selectedSlotIndex, game.lastTarget);
				game.heroes[game.turnPhase].pendingId = selectedSlotIndex;
				if(((byte[])entries.elementAt(selectedSlotIndex))[5]==3){
					game.cutscenePending = true;
				}
				targetMode = 0;
				game.menuCursor = 0;
				clearSelection();
				break;
			case 9:
				message = "";
				game.dirtyFlags = 2;
				game.screenState = -1;
				game.heroes[game.turnPhase].phase = 14;
				game.animFrame = 0;
				game.heroes[game.turnPhase].skillIndex = 0;
				game.heroes[game.turnPhase].deathDelay = 10;
				// The current hero enters phase 14 with deathDelay 10 before the item is applied
				// to targetUnit.
				game.useItem(((byte[])entries.elementAt(entryCursor))[0], targetUnit, true, game.turnPhase);
				targetMode = 0;
				game.menuCursor = 0;
				clearSelection();
				break;
			case 10:
				finishExpGain();
				break;
			case 11:
				nextLevelUp();
				break;
			}
			canvas.clearSelection();
			break;
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			navigateBattleMenu(command);
			break;
		}

	}

	/**
	 * Game input. On the cup game's first page, up and down pick one of four stakes; on the dice
	 * page, left and right pick a digit and up and down change it from 0 to 9 with wrap-around.
	 */
	protected void handleGamble(int command, int action){
		currentType = 3;
		if(busyState>0)return;
		switch(command){
		case -7:
			switch(subMode){
			case 0:
				switch(subState){
				case 0:
					closeScreen();
					break;
				case 1:
				case 2:
					subState--;
					break;
				}
				break;
			case 1:
				switch(subState){
				case 0:
					closeScreen();
					break;
				case 1:
				case 2:
					subState--;
					break;
				}
				break;
			}
			canvas.clearSelection();
			break;
		case -6:
		case -5:
		case 53:
			switch(subMode){
			case 0:
				switch(subState){
				case 0:
					// Option 0 to 3 stakes 100 to 400 and sets the number of cups to
					// 3+optionIndex; input stays off while the confirmation is shown.
					stake = optionIndex*100+100;
					stepCount = 0;
					itemScroll = 0;
					game.allowInput = false;
					if(MessageDialog.getInstance(game).showConfirm(game.stringTable[39]+stake+game.stringTable[40], 1)){
						if(game.hero.gold>=stake){
							game.hero.gold-=stake;
							buildSlotPositions();
							subState++;
						}else{
							game.allowInput = true;
							MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
						}
					}
					game.allowInput = true;
					break;
				case 1:
					runShuffle();
					break;
				}
				canvas.clearSelection();
				break;
			case 1:
				runDiceBet();
				break;
			}
			canvas.clearSelection();
			break;
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			switch(subMode){
			case 0:
				switch(subState){
				case 0:
					if(command == -1 || command == 50){
						optionIndex--;
						if(optionIndex<0)optionIndex = 3;
					}else if(command == -2 || command == 56){
						optionIndex++;
						if(optionIndex>3)optionIndex = 0;
					}
					break;
				}
				break;
			case 1:
				switch(subState){
				case 0:
					if(command == -3 || command == 52){
						digitIndex--;
						if(digitIndex<0)digitIndex = 3;
					}else if(command == -4 || command == 54){
						digitIndex++;
						if(digitIndex>3)digitIndex = 0;
					}
					if(command == -1 || command == 50){
						digits[digitIndex]--;
						if(digits[digitIndex]<0)digits[digitIndex] = 9;
					}else if(command == -2 || command == 56){
						digits[digitIndex]++;
						if(digits[digitIndex]>9)digits[digitIndex] = 0;
					}
					break;
				case 1:
					// Dice subState 1 toggles between option 0 and option 1.
					optionIndex = (short)(byte)(optionIndex==0 ? 1 : 0);
					break;
				}
				break;
			}
			canvas.clearSelection();
			break;
		}
		game.dirtyFlags |= 1;
	}

	protected void runDiceBet(){
		switch(subState){
		case 0:
			// Digits 0, 2, 5 and 0 give a bet of 250; a bet of 0 or one above the gold is refused.
			betAmount = digits[0]*1000+digits[1]*100+digits[2]*10+digits[3];
			if(betAmount==0){
				MessageDialog.getInstance(game).show(game.stringTable[26], null, 2);
				break;
			}
			if(betAmount>game.hero.gold){
				MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
				break;
			}
			subState++;
			break;
		case 1:
			// Gold is checked again because it can change between entering the bet and rolling.
			if(betAmount>game.hero.gold){
				MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
				subState--;
			}else{
				game.hero.gold-=betAmount;
				// Dice stop one by one at frames 50, 40 and 30; the result is shown at 10.
				busyState = 70;
				while(busyState>0){
					if(busyState>0){
						busyState--;
					}
					if(busyState==50){
						revealedDice = 1;
					}else if(busyState==40){
						revealedDice = 2;
					}else if(busyState==30){
						revealedDice = 3;
					}
					if(busyState>=20){
						rollDice();
					}
					if(busyState==10){
						revealedDice = 0;
						busyState = 0;
						game.allowInput = false;
						// Option 0 wins on a total above 10 and option 1 on 10 or less; a win pays
						// twice the bet back, so the gold rises by the bet. Confirm returns to the
						// bet page, and decline closes the games.
						if(dice[0]+dice[1]+dice[2]>10){
							if(optionIndex==0){
								game.hero.gold+=2*betAmount;
								if(MessageDialog.getInstance(game).showConfirm(game.stringTable[43]+game.stringTable[46]+(2*betAmount)+game.stringTable[40], 1)){
									subState--;
								}else{
									closeScreen();
								}
							}else if(MessageDialog.getInstance(game).showConfirm(game.stringTable[45]+game.lineBreak+game.stringTable[30], 1)){
								subState--;
							}else{
								closeScreen();
							}
						}else if(optionIndex==0){
							if(MessageDialog.getInstance(game).showConfirm(game.stringTable[45]+game.lineBreak+game.stringTable[30], 1)){
								subState--;
							}else{
								closeScreen();
							}
						}else{
							game.hero.gold+=2*betAmount;
							if(MessageDialog.getInstance(game).showConfirm(game.stringTable[43]+game.stringTable[46]+(2*betAmount)+game.stringTable[40], 1)){
								subState--;
							}else{
								closeScreen();
							}
						}
					}
					game.allowInput = true;
					canvas.pause(100);
					canvas.refresh();
				}
			}
			canvas.saveGame(false);
			break;
		}
	}

	/**
	 * One cup round. The number of swaps is randomRange(6+o, 15+o) for option o, and each round
	 * adds to stepCount, up to 5, shortening the pause from 101 toward 1 ms. The prize cup is
	 * drawn from randomRange(0, 2+o).
	 */
	protected void runShuffle(){
		int speed = game.randomRange(6+optionIndex, 15+optionIndex);
		itemScroll = 0;
		stepCount++;
		if(stepCount>5)stepCount = 5;
		int k = 20;
		buildSlotPositions();
		int cup = game.randomRange(0, 2+optionIndex);
		markCup(cup);
		busyState = 1;
		// Show which cup hides the prize.
		while(k>0){
			if(--k==18){slotPositions[cup][2] = 1;
			}else if(k==10){slotPositions[cup][2] = 0;}
			canvas.pause(100);
			canvas.refresh();
		}
		int phase = 0;
		int steps = 0;
		int frame = 0;
		while(speed>0){
		if(phase==0){
			swapA = (byte)game.randomRange(0, optionIndex+2);
			swapB = (byte)game.randomRange(0, optionIndex+2);
			if(swapB==swapA){swapB++;
				if(swapB>optionIndex+2)swapB = 0;
			}if(Math.abs(slotPositions[swapA][6]-slotPositions[swapB][6])==1){
			steps = 4;
			}else{
			steps = 6;
			}
			phase = 1;
			frame = 0;
		}if(phase==1){
			slotPositions[swapA][0] = slotPositions[swapA][4]+(slotPositions[swapB][4]-slotPositions[swapA][4])*frame/steps;
			slotPositions[swapA][1] = slotPositions[swapA][5]+(slotPositions[swapB][5]-slotPositions[swapA][5])*frame/steps;
			slotPositions[swapB][0] = slotPositions[swapB][4]+(slotPositions[swapA][4]-slotPositions[swapB][4])*frame/steps;
			slotPositions[swapB][1] = slotPositions[swapB][5]+(slotPositions[swapA][5]-slotPositions[swapB][5])*frame/steps;
			frame++;
		}
		if(frame>steps){
			// After the move, the shown numbers swap and the new positions become the start points
			// for the next swap.
			int g = slotPositions[swapA][6];
			slotPositions[swapA][6] = slotPositions[swapB][6];
			slotPositions[swapB][6] = g;
			slotPositions[swapA][4] = slotPositions[swapA][0];
			slotPositions[swapA][5] = slotPositions[swapA][1];
			slotPositions[swapB][4] = slotPositions[swapB][0];
			slotPositions[swapB][5] = slotPositions[swapB][1];
			phase = 0;
			speed--;
		}
			canvas.pause(shuffleDelay-stepCount*20);
			canvas.refresh();
		}
		canvas.clearSelection();
		boolean waiting = true;
		guess = (byte)0;
		spinning = true;
		busyState = 2;
		// Wait for the player to pick a cup with keys 1 to 6.
		while(waiting){
			switch(canvas.pollKey()){
			// Keys 49 to 54 are the MIDP codes for the digits 1 to 6; digits past the cup count
			// are ignored.
			case 49:
				guess = (byte)0;
				waiting = false;
				break;
			case 50:
				guess = (byte)1;
				waiting = false;
				break;
			case 51:
				guess = (byte)2;
				waiting = false;
				break;
			case 52:
				if(3+optionIndex>=4){
					guess = (byte)3;
					waiting = false;
				}break;
			case 53:
				if(3+optionIndex>=5){
					guess = (byte)4;
					waiting = false;
				}break;
			case 54:
				if(3+optionIndex>=6){
					guess = (byte)5;
					waiting = false;
				}break;
			}
			canvas.clearSelection();
			canvas.pause(50);
			canvas.refresh();
		}
		busyState = 1;
		canvas.clearSelection();

		boolean won = false;
		// The prize cup is found again by its flag so it can be lifted, and the guess wins if that
		// cup's shown number matches.
		for(int i=0; i<3+optionIndex; i++){
			if(slotPositions[i][3]==1)cup = i;
			if(slotPositions[i][6]==guess&&slotPositions[i][3]==1){
				won = true;
			}
		}
		int z = 20;
		while(z>0){
			if(--z==18){slotPositions[cup][2] = 1;}else if(z==10){slotPositions[cup][2] = 0;}

			canvas.pause(100);
			canvas.refresh();
		}
		spinning = false;
		game.allowInput = false;
		if(won){
			// A win adds the stake plus a fifth: 300 returns 360. Playing again takes the stake
			// straight away and stays on the cup page; declining, or too little gold, goes back
			// one step.
			game.hero.gold+=stake+stake/5;
			if(MessageDialog.getInstance(game).showConfirm(game.stringTable[43]+game.stringTable[46]+(stake+stake/5)+game.stringTable[40], 1)){
				if(game.hero.gold>=stake){
					game.hero.gold-=stake;
				}else{
					game.allowInput = true;
					MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
					subState--;
				}
			}else{
				subState--;
			}
		}else if(MessageDialog.getInstance(game).showConfirm(game.stringTable[45]+game.stringTable[44], 1)){
			if(game.hero.gold>=stake){
				game.hero.gold-=stake;
			}else{
				game.allowInput = true;
				MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);
				subState--;
			}
		}else{
			subState--;
		}
		game.allowInput = true;
		busyState = 0;
		canvas.saveGame(false);
}

		void markCup(int index){
		slotPositions[index][3] = 1;
	}

		/**
		 * Rebuilds all six rows, clearing the prize and lift flags, then places 3+optionIndex cups
		 * around the screen centre and the panel's middle height. Each start position equals its
		 * current position and each shown number equals its index.
		 */
		void buildSlotPositions(){
	slotPositions = new int[6][7];
	switch(optionIndex){
	case 0:
		slotPositions[0][0] = slotPositions[0][4] = GameCanvas2.screenWidth/2-35;
		slotPositions[0][1] = slotPositions[0][5] = panelY+panelHeight/2;
		slotPositions[0][6] = 0;
		slotPositions[2][0] = slotPositions[2][4] = GameCanvas2.screenWidth/2+35;
		slotPositions[2][1] = slotPositions[2][5] = panelY+panelHeight/2;
	slotPositions[2][6] = 2;
			slotPositions[1][0] = slotPositions[1][4] = GameCanvas2.screenWidth/2;
			slotPositions[1][1] = slotPositions[1][5] = panelY+panelHeight/2-20;
		slotPositions[1][6] = 1;
		break;
	case 1:
	slotPositions[0][0] = slotPositions[0][4] = GameCanvas2.screenWidth/2-30;
			slotPositions[0][1] = slotPositions[0][5] = panelY+panelHeight/2;
		slotPositions[0][6] = 0;
		slotPositions[1][0] = slotPositions[1][4] = GameCanvas2.screenWidth/2-30;
		slotPositions[1][1] = slotPositions[1][5] = panelY+panelHeight/2-40;
			slotPositions[1][6] = 1;
		slotPositions[2][0] = slotPositions[2][4] = GameCanvas2.screenWidth/2+30;
		slotPositions[2][1] = slotPositions[2][5] = panelY+panelHeight/2-40;
	slotPositions[2][6] = 2;
	slotPositions[3][0] = slotPositions[3][4] = GameCanvas2.screenWidth/2+30;
		slotPositions[3][1] = slotPositions[3][5] = panelY+panelHeight/2;
		slotPositions[3][6] = 3;
		break;
	case 2:
		slotPositions[0][0] = slotPositions[0][4] = GameCanvas2.screenWidth/2-25;
		slotPositions[0][1] = slotPositions[0][5] = panelY+panelHeight/2;
		slotPositions[0][6] = 0;
			slotPositions[1][0] = slotPositions[1][4] = GameCanvas2.screenWidth/2-35;
			slotPositions[1][1] = slotPositions[1][5] = panelY+panelHeight/2-35;
		slotPositions[1][6] = 1;
		slotPositions[2][0] = slotPositions[2][4] = GameCanvas2.screenWidth/2;
		slotPositions[2][1] = slotPositions[2][5] = panelY+panelHeight/2-55;
			slotPositions[2][6] = 2;
		slotPositions[3][0] = slotPositions[3][4] = GameCanvas2.screenWidth/2+35;
		slotPositions[3][1] = slotPositions[3][5] = panelY+panelHeight/2-35;
		slotPositions[3][6] = 3;
		slotPositions[4][0] = slotPositions[4][4] = GameCanvas2.screenWidth/2+25;
		slotPositions[4][1] = slotPositions[4][5] = panelY+panelHeight/2;
		slotPositions[4][6] = 4;
		break;
		case 3:

			slotPositions[0][0] = slotPositions[0][4] = GameCanvas2.screenWidth/2-35;
			slotPositions[0][1] = slotPositions[0][5] = panelY+panelHeight/2-10;
			slotPositions[0][6] = 0;
			slotPositions[1][0] = slotPositions[1][4] = GameCanvas2.screenWidth/2-35;
			slotPositions[1][1] = slotPositions[1][5] = panelY+panelHeight/2-40;
			slotPositions[1][6] = 1;
			slotPositions[2][0] = slotPositions[2][4] = GameCanvas2.screenWidth/2;
			slotPositions[2][1] = slotPositions[2][5] = panelY+panelHeight/2-60;
			slotPositions[2][6] = 2;
		slotPositions[3][0] = slotPositions[3][4] = GameCanvas2.screenWidth/2+35;
			slotPositions[3][1] = slotPositions[3][5] = panelY+panelHeight/2-40;
			slotPositions[3][6] = 3;
	slotPositions[4][0] = slotPositions[4][4] = GameCanvas2.screenWidth/2+35;
			slotPositions[4][1] = slotPositions[4][5] = panelY+panelHeight/2-10;
			slotPositions[4][6] = 4;
		slotPositions[5][0] = slotPositions[5][4] = GameCanvas2.screenWidth/2;
			slotPositions[5][1] = slotPositions[5][5] = panelY+panelHeight/2+15;
			slotPositions[5][6] = 5;
		break;
	}shuffleMoves = (byte)(15-optionIndex*3);
			}

	/**
	 * Only subMode 1, set by confirmMenu, buys here. It uses the same dialog and gold check as the
	 * shop, with price column 6.
	 */
	protected void buyInBattle(){
		switch(subMode){
	case 1:
		{
		int k = 0;
		game.bonusLevel = 99;
		k = game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 6, 0, null, false);
		game.unitPrice = k*1;
		k = game.canvas.lookup(game.canvas.itemTable, ((byte[])entries.elementAt(entryCursor))[0], 1, 0, null, false);
		MessageDialog.getInstance(game).show(game.stringTable[120], null, 7);
		switch(MessageDialog.keyAction){
		case 1:
			if(game.script.canChangeStat(((byte[])entries.elementAt(entryCursor))[0], k, MessageDialog.cursorBase, true)){
				int total = game.unitPrice*MessageDialog.cursorBase;
				if(game.hero.gold>=total){
					game.hero.gold-=total;
					game.hero.applyAction(((byte[])entries.elementAt(entryCursor))[0],k,MessageDialog.cursorBase);
			}else{
				MessageDialog.getInstance(game).show(game.stringTable[85], null, 2);

			}
		}
			return;
		default:
			return;
	}
		}
	default:
		break;
	}}

	/**
	 * On the icon bar, left and right move among five commands. A normal move slides for three 100
	 * ms frames, each of (old-new)/3 pixels: on a 240 screen, icon 1 to icon 2 gives (73-120)/3 =
	 * -15. Wrapping around skips the slide.
	 */
	protected void navigateBattleMenu(int command){
		if(game.screenState==2){
			short previous = iconXs[game.menuCursor];
			if(command == 52 || command == -3){
				game.menuCursor--;
				slideFrames = 3;
				if(game.menuCursor<0){
					game.menuCursor = 4;
					slideFrames = 0;
				}
			}else if(command == 54 || command == -4){
				game.menuCursor++;
				slideFrames = 3;
				if(game.menuCursor>4){
					game.menuCursor = 0;
					slideFrames = 0;
				}
			}
			slideStep = (byte)((previous-iconXs[game.menuCursor])/3);
			if(slideFrames==3){
				menuAnimState = 2;
				timer = 0;
				while(slideFrames>0){
					slideFrames--;
					game.dirtyFlags |= 1;
					canvas.refresh();
					canvas.pause(100);
				}
				menuAnimState = 1;
			}
		}
		if(game.screenState==3){
			scrollList(entries, command);
		}
		if(game.screenState>3&&game.screenState<6){
			scrollList(entries, command);
		}
		if(game.screenState==10){
			scrollPage(wrappedLines, command);
		}
		if(game.screenState==8&&targetMode==1){
			// Skip empty and defeated enemy slots.
			if(command == 50 || command == -1){
				targetUnit--;
				if(targetUnit<0)targetUnit = 2;
				while(game.enemies[targetUnit]==null||game.enemies[targetUnit].isDead()){
					targetUnit--;
					if(targetUnit<0)targetUnit = 2;
				}
			}else if(command == 56 || command == -2){
				targetUnit++;
				if(targetUnit>2)targetUnit = 0;
				while(game.enemies[targetUnit]==null||game.enemies[targetUnit].isDead()){
					targetUnit++;
					if(targetUnit>2)targetUnit = 0;
				}
			}
			showEnemyName(targetUnit);
		}
		if(game.screenState==9&&targetMode==3){
			if(command == 50 || command == -1){
				// Hero targets use previousActiveHero and nextActiveHero, and the message shows
				// the chosen hero's name.
				targetUnit = game.previousActiveHero(targetUnit);
				message = game.stringTable[113 + game.heroes[targetUnit].stateBytes[20]-1];
			}else if(command == 56 || command == -2){
				targetUnit = game.nextActiveHero(targetUnit);
				message = game.stringTable[113 + game.heroes[targetUnit].stateBytes[20]-1];
			}
		}
		canvas.clearSelection();
	}

/**
 * Lists 4 to 6 close to state 0, which paintBattle turns back into the icon bar 2. Target
 * confirmations 8 and 9 return to their lists 4 and 5, and the result screens move on as confirm
 * would.
 */
void handleBack(){
	if(game.screenState>2&&game.screenState<7&&game.screenState!=3){
			game.screenState = 0;
			slideOffset = 0;
			clearSelection();
	}else if(game.screenState==8){
	game.screenState = 4;
		targetMode = 0;
	}else if(game.screenState==9){
		game.screenState = 5;
		targetMode = 0;
	}else if(game.screenState==10){
		finishExpGain();
	}else if(game.screenState==11){
				nextLevelUp();
		}

		// In the battle shop, back closes the list unless subMode 0 is at subState 1, which
		// rebuilds the two-row list instead.
		if(game.screenState==3){
			switch(subMode){
			case 0:
				switch(subState){
				case 0:
			game.screenState = 0;
			subMode = 0;
			slideOffset = 0;
			clearSelection();
			break;
		case 1:
			subState = (byte)0;
			buildSlotList();
			break;
			}
			break;
		case 1:
		game.screenState = 0;
		subMode = 0;
		slideOffset = 0;
		clearSelection();
		break;
			}
		}
		canvas.clearSelection();
}

	// ---- painting: each screen drawn from its own state and layout fields ----
	// Labels: texts[5] main menu, [6] system, [7] item kinds, [11] equipment slots,
	// [13] battle commands, [14] shop words, [15] stat names, [16] games, records and results.

	static final int CREAM = 16770230, INK = 6175525, MARK = 16739110, BLUE = 5069823, PALE = 13948116;

	/**
	 * The battle menu is drawn over the scene without clearing. The other screens clear to black,
	 * draw the panel frame and pass the area inside an 8-pixel margin to their painter.
	 */
	void paint(javax.microedition.lcdui.Graphics g, int type) {
		g.setFont(canvas.font);
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		if (screenState == 3) {
			paintBattle(g);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		canvas.drawFrame(g, 0, 0, panelX, panelY, panelWidth, panelHeight, null);
		int x = panelX + 8, y = panelY + 8, w = panelWidth - 16;
		if (screenState == 1) {
			paintShop(g, x, y, w);
		} else if (screenState == 2) {
			paintMainMenu(g, x, y, w);
		} else if (screenState == 4) {
			paintGamble(g, x, y, w);
		}
	}

	String word(int text, int line) {
		return canvas.getText(text, line);
	}

	/**
	 * Reads column 0 of a table row into a one-element buffer and returns it.
	 */
	String name(Vector table, int id) {
		String[] out = {""};
		GameCanvas2.lookup(table, id, 0, 0, out, false);
		return out[0];
	}

	/**
	 * The name comes from stringTable at 113 plus stateBytes[20] less one, so stateBytes[20] 2
	 * reads entry 114.
	 */
	String heroName(Unit hero) {
		return game.stringTable[113 + hero.stateBytes[20] - 1];
	}

	int row() {
		return canvas.lineHeight + 2;
	}

	void text(javax.microedition.lcdui.Graphics g, String s, int x, int y, int color) {
		GameCanvas2.drawTextLine(s, x, y, g, color, 0);
	}

	/**
	 * Right-aligns s so that it ends at x.
	 */
	void right(javax.microedition.lcdui.Graphics g, String s, int x, int y, int color) {
		text(g, s, x - canvas.font.stringWidth(s), y, color);
	}

	void mark(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		g.setColor(MARK);
		g.drawRect(x - 2, y - 1, w + 3, row() - 1);
	}

	/**
	 * Draws a 3-pixel bar filled in proportion to value over max, clamped to 0..max: 30 of 120 on
	 * a 50-pixel bar fills 12. A max of 0 or less leaves it empty.
	 */
	void bar(javax.microedition.lcdui.Graphics g, int x, int y, int w, int value, int max, int color) {
		g.setColor(PALE);
		g.fillRect(x, y, w, 3);
		g.setColor(color);
		g.fillRect(x, y, max > 0 ? w * Math.max(0, Math.min(value, max)) / max : 0, 3);
	}

	/** Rows first..first+count of a list, the cursor row marked; left and right texts a row. */
	void rows(javax.microedition.lcdui.Graphics g, String[] left, String[] right, int first, int count, int cursor, int x, int y, int w) {
		// The loop stops at the end of left, so a short list draws fewer rows; right values are
		// right-aligned at x+w.
		for (int i = first; i < left.length && i < first + count; i++) {
			int ry = y + (i - first) * row();
			text(g, left[i], x, ry, i == cursor ? MARK : INK);
			if (right != null) {
				right(g, right[i], x + w, ry, INK);
			}
			if (i == cursor) {
				mark(g, x, ry, w);
			}
		}
	}

	/** The name and count of an entry: equipment (a 14-byte piece) or an item stack. */
	String entryName(byte[] e) {
		// Equipment pieces are 14 bytes long and show their upgrade byte 4 as +n; anything else is
		// treated as an item stack showing its byte 2 count.
		if (e.length == 14) {
			return name(game.canvas.equipTable, e[0]) + (e[4] > 0 ? " +" + e[4] : "");
		}
		return name(game.canvas.itemTable, e[0]) + " x" + e[2];
	}

	/**
	 * Three rows per hero: name and level, then HP and MP with bars under them, using stats[3] of
	 * stats[5] and stats[4] of stats[6].
	 */
	void paintHero(javax.microedition.lcdui.Graphics g, UnitBuilder hero, int x, int y, int w) {
		text(g, heroName(hero) + " " + word(14, 9) + hero.stateBytes[5], x, y, hero.effectTimer > 0 ? MARK : BLUE);
		if (hero.effectTimer > 0) {
			hero.effectTimer--;
		}
		text(g, word(15, 0) + " " + hero.stats[3] + "/" + hero.stats[5], x, y + row(), INK);
		bar(g, x, y + 2 * row() - 2, w, hero.stats[3], hero.stats[5], 0xd04040);
		text(g, word(15, 1) + " " + hero.stats[4] + "/" + hero.stats[6], x, y + 2 * row(), INK);
		bar(g, x, y + 3 * row() - 2, w, hero.stats[4], hero.stats[6], 0x4060d0);
	}

	void paintMainMenu(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		int r = row();
		UnitBuilder hero = game.heroes[unitIndex];
		switch (subMode) {
		case 0: {
			String[] menu = GameCanvas2.splitText(canvas.texts[5], '\n');
			// The top menu rows come from texts[5], and the living heroes' cards sit 70 pixels to
			// their right, three rows plus 4 pixels apart.
			rows(g, menu, null, 0, menu.length, menuSelection, x, y, 60);
			int py = y;
			for (int i = 0; i < game.heroes.length; i++) {
				if (game.heroes[i].alive) {
					paintHero(g, game.heroes[i], x + 70, py, w - 70);
					py += 3 * r + 4;
				}
			}
			text(g, word(14, 2) + " " + game.hero.gold, x, y + menu.length * r + 6, BLUE);
			break;
		}
		case 1: {
			paintHero(g, hero, x, y, w / 2);
			text(g, word(14, 10) + " " + hero.expCounters[0] + "/" + hero.expCounters[1], x + w / 2 + 4, y, INK);
			int[] values = {hero.stats[7], hero.stats[8], hero.stats[9], hero.stats[10], hero.calcAttack(hero), hero.calcDefense(hero), hero.calcMagicPower(hero), hero.stats[16]};
			for (int i = 0; i < values.length; i++) {
				// Eight stats in two columns of four: i/4 picks the column and i%4 the row.
				text(g, word(15, 2 + i) + " " + values[i], x + (i / 4) * (w / 2), y + (4 + i % 4) * r, INK);
			}
			for (int k = 0; k < 4; k++) {
				text(g, word(11, k) + ": " + (hero.slots[k][2] > 0 ? entryName(hero.slots[k]) : "-"), x, y + (8 + k) * r + 4, INK);
			}
			break;
		}
		case 2:
			paintItems(g, x, y, w);
			break;
		case 3: {
			text(g, "< " + heroName(hero) + " >", x, y, BLUE);
			if (subState == 0) {
				String[] slots = new String[4];
				for (int k = 0; k < 4; k++) {
					slots[k] = word(11, k) + ": " + (hero.slots[k][2] > 0 ? entryName(hero.slots[k]) : "-");
				}
				rows(g, slots, null, 0, 4, targetIndex, x, y + r, w);
			} else {
				String[] names = new String[entries.size()], levels = new String[entries.size()];
				for (int i = 0; i < names.length; i++) {
					byte[] e = (byte[])entries.elementAt(i);
					names[i] = entryName(e);
					levels[i] = word(14, 9) + e[3];
				}
				rows(g, names, levels, pageIndex, 4, entryCursor, x, y + r, w);
			}
			int[] now = {hero.calcAttack(hero), hero.calcMagicPower(hero), hero.calcDefense(hero), hero.stats[16]};
			for (int i = 0; i < 4; i++) {
				// statSnapshot holds magic at [1] and defence at [2], while the labels put defence
				// at 7 and magic at 8, hence the swapped label index; a stat that rose is drawn in
				// the highlight colour.
				text(g, word(15, 6 + (i == 1 ? 2 : i == 2 ? 1 : i)) + " " + statSnapshot[unitIndex][i] + " > " + now[i], x, y + (6 + i) * r, now[i] > statSnapshot[unitIndex][i] ? MARK : INK);
			}
			break;
		}
		case 4: {
			text(g, "< " + heroName(hero) + " >", x, y, BLUE);
			String[] names = new String[entries.size()], costs = new String[entries.size()];
			for (int i = 0; i < names.length; i++) {
				byte[] skill = (byte[])entries.elementAt(i);
				names[i] = name(game.canvas.skillTable, skill[0]) + " " + word(14, 9) + skill[1];
				costs[i] = word(15, 1) + " " + hero.calcMpCost(skill[1], skill[8], skill[3]);
			}
			rows(g, names, costs, pageIndex, visibleRows, entryCursor, x, y + r, w);
			break;
		}
		case 5: {
			int[] counters = {0, 2, 3, 4, 5, 7};
			for (int i = 0; i < counters.length; i++) {
				// Six counters from eventCounts, two per row, then flag lines from pageIndex;
				// blank descriptions are skipped and do not use up a row.
				text(g, word(16, 8 + i) + " " + game.eventCounts[counters[i]], x + (i % 2) * (w / 2), y + (i / 2) * r, INK);
			}
			int line = 0;
			for (int i = pageIndex; i < entries.size() && line < visibleRows - 3; i++) {
				String s = game.describeSkill(i);
				if (s.length() > 0) {
					text(g, (game.flags[i] > 0 ? "* " : "- ") + s, x, y + (3 + line++) * r + 4, game.flags[i] > 0 ? MARK : INK);
				}
			}
			break;
		}
		case 6:
			paintSystem(g, x, y, w);
			break;
		}
	}

	void paintItems(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		int r = row();
		text(g, "< " + word(7, subState) + " >", x, y, BLUE);
		right(g, word(14, 2) + " " + game.hero.gold, x + w, y, BLUE);
		// After an item is used, the list comes back once timer, counted up here by each paint,
		// passes 3.
		if (useStage == 2 && ++timer > 3) {
			useStage = 0;
		}
		if (useStage == 0) {
			String[] names = new String[entries.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = entryName((byte[])entries.elementAt(i));
			}
			rows(g, names, null, pageIndex, visibleRows, entryCursor, x, y + r, w);
			return;
		}
		int py = y + r;
		for (int i = 0; i < game.heroes.length; i++) {
			if (game.heroes[i].alive) {
				paintHero(g, game.heroes[i], x + 8, py, w - 16);
				// A single-target item marks only the card of the chosen hero, and an all-target
				// item marks every card.
				if (useStage == 1 && (optionIndex == 1 || itemTarget < game.itemTargets.size() && game.itemTargets.elementAt(itemTarget) == game.heroes[i])) {
					mark(g, x + 8, py, w - 16);
				}
				py += 3 * r + 4;
			}
		}
		if (useStage == 1 && optionIndex == 1) {
			text(g, game.stringTable[50], x, py, MARK);
		}
	}

	void paintSystem(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		String sound = word(6, this.canvas.soundEnabled ? 3 : 4);
		if (subState < 3) {
			String[] options = {word(6, 0), word(6, 1) + ": " + sound, word(6, 2)};
			rows(g, options, null, 0, 3, useStage, x, y, w);
			if (subState == 2) {
				text(g, "< " + sound + " >", x + w / 2, y + 4 * row(), MARK);
			}
			return;
		}
		String[] help = new String[canvas.helpLines.length + canvas.messageTable.length];
		System.arraycopy(canvas.helpLines, 0, help, 0, canvas.helpLines.length);
		System.arraycopy(canvas.messageTable, 0, help, canvas.helpLines.length, canvas.messageTable.length);
		// With panelHeight 230 and lineHeight 16, fit is 11 lines, so 30 help lines give
		// optionCount 20, the bound navigateMainMenu uses for itemScroll.
		int fit = (panelHeight - 16) / canvas.lineHeight - 2;
		canvas.optionCount = Math.max(1, help.length - fit + 1);
		MessageDialog.getInstance(game).drawList(g, x, y, w, panelHeight - 16, help, canvas.itemScroll, null);
	}

	void paintShop(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		int r = row();
		right(g, word(14, 2) + " " + game.hero.gold, x + w, y, BLUE);
		if (subMode == 3) {
			paintSmith(g, x, y, w);
			return;
		}
		text(g, "< " + word(14, subMode < 3 ? 0 : 1) + " >", x, y, BLUE);
		String[] names = new String[entries.size()], prices = new String[entries.size()];
		for (int i = 0; i < names.length; i++) {
			byte[] e = (byte[])entries.elementAt(i);
			boolean equipment = subMode == 0 || subMode == 4;
			int price = GameCanvas2.lookup(equipment ? game.canvas.equipTable : game.canvas.itemTable, e[0], equipment ? 11 : 6, 0, null, false);
			names[i] = subMode < 3 ? name(equipment ? game.canvas.equipTable : game.canvas.itemTable, e[0]) : entryName(e);
			// Sell lists show a tenth of the table price, the same integer division handleSell
			// pays.
			prices[i] = "" + (subMode < 3 ? price : price / 10);
		}
		rows(g, names, prices, pageIndex, visibleRows, entryCursor, x, y + r, w);
	}

	void paintSmith(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		int r = row();
		UnitBuilder hero = game.heroes[unitIndex];
		if (activeIndex == 0) {
			rows(g, new String[] {word(14, 3), word(14, 4)}, null, 0, 2, entryCursor, x, y + r, w);
			return;
		}
		text(g, "< " + heroName(hero) + " >", x, y, BLUE);
		String[] slots = new String[4];
		for (int k = 0; k < 4; k++) {
			slots[k] = word(11, k) + ": " + (hero.slots[k][2] > 0 ? entryName(hero.slots[k]) : "-");
		}
		rows(g, slots, null, 0, 4, activeIndex == 3 || subState > 0 ? -1 : targetIndex, x, y + r, w);
		int py = y + 6 * r;
		if (activeIndex == 1 && subState == 1) {
			// The stone counts are the same counts rows, 23 and 24, that handleInput spends.
			String[] stones = {word(14, 5), word(14, 6)}, counts = {"x" + game.hero.counts[23][2], "x" + game.hero.counts[24][2]};
			rows(g, stones, counts, 0, 2, actionIndex, x, py, w);
		} else if (activeIndex == 3) {
			text(g, slots[targetIndex], x, y + (1 + targetIndex) * r, MARK);
			for (int a = 0; a < 3; a++) {
				byte socket = hero.slots[targetIndex][5 + a * 2];
				// A closed socket and an empty one show fixed words, and a filled socket shows the
				// name of the gem stored at byte 11+a.
				String s = socket == 0 ? word(14, 7) : socket == 1 ? word(14, 8) : name(game.canvas.itemTable, hero.slots[targetIndex][11 + a]);
				text(g, (a + 1) + " " + s, x, py + a * r, a == actionIndex && subState == 0 ? MARK : INK);
			}
			if (subState == 1) {
				String[] gems = new String[entries.size()];
				for (int i = 0; i < gems.length; i++) {
					gems[i] = entryName((byte[])entries.elementAt(i));
				}
				rows(g, gems, null, pageIndex, 3, entryCursor, x + w / 2, py, w / 2);
			}
		}
	}

	void paintGamble(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		int r = row();
		right(g, word(14, 2) + " " + game.hero.gold, x + w, y, BLUE);
		if (subMode == 0) {
			text(g, currentLabel, x, y + r, INK);
			if (subState == 0) {
				String[] options = new String[4], stakes = new String[4];
				for (int i = 0; i < 4; i++) {
					options[i] = word(16, i);
					stakes[i] = "" + (i * 100 + 100);
				}
				rows(g, options, stakes, 0, 4, optionIndex, x, y + 3 * r, w);
				return;
			}
			for (int i = 0; i < 3 + optionIndex; i++) {
				// A lifted cup is drawn 14 pixels higher, with the prize drawn under it only when
				// that cup holds it; cup numbers appear only while the game waits for a pick.
				int cx = slotPositions[i][0], cy = slotPositions[i][1] - (slotPositions[i][2] == 1 ? 14 : 0);
				if (slotPositions[i][2] == 1 && slotPositions[i][3] == 1) {
					g.setColor(0x3060e0);
					g.fillRect(slotPositions[i][0] - 6, slotPositions[i][1] - 4, 12, 10);
				}
				g.setColor(0xc08040);
				g.fillRect(cx - 10, cy - 12, 20, 24);
				if (busyState == 2) {
					text(g, "" + (slotPositions[i][6] + 1), cx - 3, cy - 6, CREAM);
				}
			}
			if (busyState == 2) {
				text(g, word(16, 6) + (3 + optionIndex), x, y + 2 * r, MARK);
			}
			return;
		}
		text(g, word(16, 7), x, y + r, INK);
		for (int i = 0; i < 4; i++) {
			text(g, "" + digits[i], x + 40 + i * 14, y + r, subState == 0 && i == digitIndex ? MARK : INK);
		}
		if (subState == 0) {
			mark(g, x + 40 + digitIndex * 14, y + r, 8);
		}
		rows(g, new String[] {word(16, 4), word(16, 5)}, null, 0, 2, subState == 1 ? optionIndex : -1, x, y + 3 * r, w / 2);
		for (int i = 0; i < dice.length; i++) {
			g.setColor(0xf0f0f0);
			g.fillRect(x + 20 + i * 40, y + 7 * r, 24, 24);
			text(g, "" + dice[i], x + 28 + i * 40, y + 7 * r + 5, INK);
		}
	}

	/** The battle menu: the message bar, the party panel, the command icons, lists, targets and results. */
	void paintBattle(javax.microedition.lcdui.Graphics g) {
		// State 0 becomes the icon bar 2 here, which is how handleBack returns to commands.
		// slideOffset shrinks by a quarter of the width per paint, so 240 reaches 0 in four
		// paints: 180, 120, 60, 0.
		int w = GameCanvas2.screenWidth, h = GameCanvas2.screenHeight, r = row();
		if (game.screenState == 0) {
			game.screenState = 2;
		}
		if (slideOffset > 0) {
			slideOffset = (short)Math.max(0, slideOffset - w / 4);
		}
		g.setColor(CREAM);
		g.fillRect(0, 0, w, BattleScreen.topBarHeight);
		int scroll = 0;
		if (messageOverflow) {
			// The message stays still while messageScroll is positive, then moves left 2 pixels
			// per paint and starts over once it has scrolled past its own width.
			scroll = messageScroll > 0 ? 0 : -messageScroll;
			messageScroll -= 2;
			if (-messageScroll > canvas.measureText(message)) {
				messageScroll = 40;
			}
		}
		MessageDialog.getInstance(game).drawLines(g, new String[] {message}, 4 - scroll, 2, false, false);
		int top = h - BattleScreen.bottomBarHeight;
		g.setColor(CREAM);
		g.fillRect(0, top, w, BattleScreen.bottomBarHeight);
		g.setColor(INK);
		g.drawLine(0, top, w, top);
		int py = top + 3;
		for (int i = 0; i < game.heroes.length; i++) {
			UnitBuilder hero = game.heroes[i];
			if (hero.alive) {
				text(g, heroName(hero), 4, py, i == game.turnPhase && game.screenState >= 0 ? MARK : INK);
				text(g, word(15, 0) + hero.stats[3], w / 3, py, hero.stats[3] > 0 ? INK : 0xd04040);
				text(g, word(15, 1) + hero.stats[4], w * 3 / 5, py, INK);
				// The small bar at the right of each hero row shows stats[14] out of stats[15].
				bar(g, w - 30, py + r / 2 - 1, 26, hero.stats[14], hero.stats[15], 0x40a040);
				py += r;
			}
		}
		if (game.screenState == 2) {
			for (int i = 0; i < 5; i++) {
				// The selected icon is raised 4 pixels and its label from texts[13] is centred
				// over it.
				int iy = h - 12 - (i == game.menuCursor ? 4 : 0);
				g.setColor(i == game.menuCursor ? MARK : 0xd0a060);
				g.fillRect(iconXs[i] - 9, iy - 9, 18, 18);
			}
			text(g, word(13, game.menuCursor), iconXs[game.menuCursor] - canvas.font.stringWidth(word(13, game.menuCursor)) / 2, h - 12 - r - 12, MARK);
		}
		if (game.screenState == 3) {
			int sy = BattleScreen.topBarHeight + contentOffset;
			canvas.drawFrame(g, 0, 0, panelX, sy, panelWidth, panelHeight, null);
			paintShop(g, panelX + 8, sy + 8, panelWidth - 16);
		}
		if (game.screenState == 4 || game.screenState == 5) {
			int bx = boxX + slideOffset;
			canvas.drawFrame(g, 0, 0, bx, boxY, boxWidth, boxHeight, null);
			String[] names = new String[entries.size()], values = new String[entries.size()];
			for (int i = 0; i < names.length; i++) {
				byte[] e = (byte[])entries.elementAt(i);
				if (game.screenState == 4) {
					names[i] = name(game.canvas.skillTable, e[0]);
					values[i] = "" + game.hero.calcMpCost(e[1], e[8], e[3]);
				} else {
					names[i] = name(game.canvas.itemTable, e[0]);
					values[i] = "x" + e[2];
				}
			}
			rows(g, names, values, pageIndex, visibleRows, entryCursor, bx + rowPadding, boxY + rowPadding, boxWidth - 2 * rowPadding);
		}
		if (game.screenState == 8 || game.screenState == 9) {
			for (int i = 0; i < 3; i++) {
				Unit target = game.screenState == 8 ? (Unit)game.enemies[i] : (Unit)game.heroes[i];
				boolean chosen = targetMode == 2 || targetMode == 4 || i == targetUnit;
				if (target != null && chosen && (game.screenState == 8 ? !target.isDead() : target.alive)) {
					g.setColor(MARK);
					// Target markers sit above each sprite, offset by viewRect[6] and viewRect[7].
					// Enemies are marked while standing, and heroes while in the party.
					g.fillRect(target.stats[0] + game.viewRect[6] - 3, target.stats[1] + game.viewRect[7] - target.spriteHeight / 2 - 12, 6, 6);
				}
			}
		}
		if (game.screenState == 10 || game.screenState == 11) {
			canvas.drawFrame(g, 0, 0, boxX + slideOffset, boxY, boxWidth, boxHeight, null);
			int bx = boxX + slideOffset + rowPadding, by = boxY + rowPadding;
			if (game.screenState == 10) {
				text(g, word(16, 17), bx, by, MARK);
				text(g, word(16, 18) + " " + rewardExp + "  " + word(16, 19) + " " + rewardGold, bx, by + r, INK);
				// Up to menuRows-2 wrapped reward lines show from pageIndex, under the heading and
				// the experience and gold totals.
				for (int i = pageIndex; i < wrappedLines.size() && i < pageIndex + menuRows - 2; i++) {
					MessageDialog.getInstance(game).drawLines(g, new String[] {(String)wrappedLines.elementAt(i)}, bx, by + (2 + i - pageIndex) * r, false, false);
				}
			} else if (targetUnit < game.heroes.length) {
				UnitBuilder hero = game.heroes[targetUnit];
				text(g, heroName(hero) + " " + word(16, 20) + " " + word(14, 9) + hero.stateBytes[5], bx, by, MARK);
				for (int i = 0; i < 4; i++) {
					text(g, word(15, 2 + i) + " " + levelUpStats[targetUnit][i] + " > " + hero.stats[7 + i], bx + (i % 2) * (boxWidth / 2), by + (1 + i / 2) * r, INK);
				}
			}
		}
		if (showHeader) {
			canvas.drawFrame(g, 0, 0, (w - textWidth) / 2, BattleScreen.topBarHeight + 4, textWidth, r + 8, null);
			text(g, title, (w - canvas.font.stringWidth(title)) / 2, BattleScreen.topBarHeight + 8, MARK);
			if (++headerFrames > 20) {
				showHeader = false;
			}
		}
	}
}
