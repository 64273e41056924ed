/*
 * Loads a level's binary map from a classpath resource into a BattleScreen, builds its enemies,
 * heroes and map units, and saves or restores the whole game to a per-slot RMS record store. It
 * also draws framed panels, sprite digits and sprite bounds. enterLevel sets the new level index
 * and then calls loadResourceMap. loadResourceMap calls releaseState to drop the previous map,
 * parses the stream, places units and calls ensureLists to refill empty resource lists. loadGame
 * must read fields in exactly the order saveGame writes them, and it calls enterLevel with
 * skipSetup so that saved units replace freshly spawned ones.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class LevelManager {
 
   /**
    * Canvas-side store of image lists, frame and module tables, progress display and stream
    * helpers such as readArray and applyArray; every method here reads or changes it directly.
    */
   GameCanvas2 resources;
   /**
    * Battle screen used by the count, list, level and save methods; enterLevel passes this same
    * object to loadResourceMap as its battle argument.
    */
   BattleScreen state;
 
   /**
    * Only stores both references; nothing is loaded until enterLevel or loadGame runs.
    */
   public LevelManager(GameCanvas2 resources, BattleScreen state){
      this.resources=resources;
      this.state=state;
   }
 
   /**
    * Empties the battle's unit vectors and hero path queue, releases the image lists, then nulls
    * every per-map array so the next map starts from nothing. The six image lists get mode 2 only
    * when glyphList is non-empty, and any exception there is swallowed.
    */
   void releaseState(BattleScreen battle){
      battle.activeList.removeAllElements();
      battle.units.removeAllElements();
      battle.selecting=false;
      battle.hero.pathQueue.removeAllElements();
      System.gc();
      // Runs while unitStats still points at the old map's array; it is nulled only after the list
      // releases below.
      resources.applyArray(battle.unitStats,0);
      try{
         if(resources.glyphList.size()>0){
            resources.applyArray(resources.pageList,2);
            resources.applyArray(resources.glyphList,2);
            resources.applyArray(resources.iconList,2);
            resources.applyArray(resources.tileList,2);
            resources.applyArray(resources.spriteList,2);
            resources.applyArray(resources.effectList,2);
         }
      }
      catch(Exception ex){}
      battle.unitStats=null;
      battle.helpText=null;
      battle.viewParams=null;
      battle.tileMasks=null;
      battle.tileFlags=null;
      battle.messageTable=null;
      battle.scriptTable=null;
      battle.mapTiles=null;
      System.gc();
   }
 
   /**
    * Returns false only when mapEntries[5] is null or mapIndex is outside its length; otherwise it
    * returns true even if reading throws part way, because every exception is caught. For example,
    * mapIndex 3 reads "/resmap3.bin". The old state is released before the range check, so a false
    * result still leaves the battle emptied.
    */
   boolean loadResourceMap(int mapIndex,BattleScreen battle,boolean newGame){
      String path;
      InputStream resourceStream;
      DataInputStream input;
 
      resources.levelData=null;
      releaseState(battle);
      resources.loadStep=0;
      state.rollEncounterSteps();
      if((resources.mapEntries[5]!=null) && (mapIndex>=0 && mapIndex<resources.mapEntries[5].length)){
         path="/resmap"+mapIndex+".bin";
         // The progress display is used only when resources.state is at least 1 and no level is
         // pending (-1); progress is raised to at least 10, and a tip from randomRange(55,72) is
         // chosen only if none is set.
         if((resources.state>=1) && (resources.pendingLevel==-1)){
            if(resources.progress<10)
               resources.progress=10;
            if(resources.tipIndex==0)
               resources.tipIndex=state.randomRange(55,72);
            resources.refresh();
         }
         System.gc();
         try{
            resourceStream=getClass().getResourceAsStream(path);
            input=new DataInputStream(resourceStream);
            try{
               // Stream order matters: help text, unitStats, row-0 strings, row-0 script ints, 12
               // view bytes, tile masks, optional tile flags, two spawn groups, message rows, then
               // the tile grid.
               battle.helpText=input.readUTF();
               battle.unitStats=(short[])resources.readArray(input,0,2);
               String[] strings=(String[])resources.readArray(input,0,0);
               int[] scriptRow=(int[])resources.readArray(input,0,1);
               battle.viewParams=new byte[12];
               // viewParams bytes 10 and 11 give the tile size; bytes 6 to 9 size the view extent
               // below, and enterLevel uses bytes 3 and 4 as shift amounts.
               input.read(battle.viewParams);
               battle.tileSizeXY[0]=battle.viewParams[10];
               battle.tileSizeXY[1]=battle.viewParams[11];
               battle.tileMasks=(int[])resources.readArray(input,5,1);
               // A zero or negative count reads no flags and leaves tileFlags null from
               // releaseState; otherwise tileCount*2 shorts are read.
               short tileCount=input.readShort();
               if(tileCount>0)
                  battle.tileFlags=(short[])resources.readArray(input,tileCount*2,2);
               // Each of the two groups is a short count followed by that many bytes stored
               // unsigned: a read of -56 becomes -56+256 = 200.
               for(int group=0;group<2;group++){
                  short groupSize=input.readShort();
                  battle.spawnTable[group]=new short[groupSize];
                  for(int e=0;e<groupSize;e++){
                     battle.spawnTable[group][e]=input.readByte();
                     if(battle.spawnTable[group][e]<0)
                        battle.spawnTable[group][e]+=256;
                  }
               }
               short messageCount=input.readShort();
               // One row more than messageCount, because row 0 takes the strings and script row
               // read earlier; rows 1 to messageCount come from the loop below.
               battle.messageTable=new String[messageCount+1][];
               battle.scriptTable=new int[messageCount+1][];
               battle.messageTable[0]=strings;
               // On map 0 only, unitData holds three (a, b) byte pairs parsed from the six lines
               // of messageTable[0][savedMode]; they feed placeUnit for enemy slots 0 to 2.
               if(mapIndex==0){
                  battle.unitData=null;
                  battle.unitData=new byte[3*2];
                  // Rerolls savedMode inside its stride-sized block. With baseOffset 10, stride 4
                  // and savedMode 17, slot is (17-11)/4 = 1 and the new value is 15 plus
                  // randomBelow(4).
                  if(BattleScreen.savedMode>resources.baseOffset){
                     int slot=(BattleScreen.savedMode-resources.baseOffset-1)/resources.stride;
                     BattleScreen.savedMode=(byte)(resources.baseOffset+1+slot*resources.stride+state.randomBelow(resources.stride));
                  }
                  for(int i=0;i<battle.unitData.length;i++)
                     battle.unitData[i]=(byte)(Integer.parseInt(resources.getLine(battle.messageTable[0][BattleScreen.savedMode],i)));
               }
               battle.scriptTable[0]=scriptRow;
               for(int row=0;row<messageCount;row++){
                  battle.messageTable[row+1]=(String[])resources.readArray(input,0,0);
                  battle.scriptTable[row+1]=(int[])resources.readArray(input,0,1);
               }
               // The grid is a width byte, a height byte, then height rows each read with length
               // width.
               byte width=input.readByte();
               byte height=input.readByte();
               battle.mapTiles=new int[height][];
               for(int row=0;row<height;row++)
                  battle.mapTiles[row]=(int[])resources.readArray(input,width,1);
               // Extents mix both axes with viewParams 6 to 9; for example, width 10, height 8 and
               // both factors 16 give 10*16+8*16 = 288.
               battle.viewRect[8]=(short)((width*battle.viewParams[6])+(height*battle.viewParams[9]));
               battle.viewRect[9]=(short)((height*battle.viewParams[8])+(width*battle.viewParams[7]));
               battle.viewRect[10]=(short)width;
               battle.viewRect[11]=(short)height;
            }
            catch(Exception ex){

            }
            // Sits outside the inner catch, so the stream is closed even when parsing stopped
            // early.
            input.close();
            // On map 0 the battle flags are reset, statusTable and unitIds are reallocated, and
            // each unitData pair with a non-zero first byte becomes an enemy in slot i; a zero
            // first byte leaves that enemy slot null.
            if(mapIndex==0){
               state.dirty=false;
               state.finished=false;
               state.statusTable=null;
               state.statusTable=new byte[3][10];
               state.waiting=false;
               state.phase=0;
               state.stepCounter=1;
               state.unitIds=null;
               state.unitIds=new int[5];
               for(int i=0;i<3;i++){
                  if(battle.unitData[2*i]==0){
                     battle.enemies[i]=null;
                  } 
                  else{
                     battle.enemies[i]=new Unit(battle);
                     battle.enemies[i].initArrays(true);
                     battle.placeUnit(battle.enemies[i],battle.unitData[2*i],battle.unitData[1+2*i],i);
                     battle.units.addElement(battle.enemies[i]);
                  }
               }
               // Battle slot depends on party size. One alive hero gets slot 4. With two, the
               // first gets 5 (leaderSet remembers this) and the second gets 3. With three, index
               // 0 gets 4, index 1 gets 5 and the rest get 3. countPartyHeroes recounts on every
               // check.
               int leaderSet=0;
               for(int heroIndex=0;heroIndex<battle.heroes.length;heroIndex++){
                  if(battle.heroes[heroIndex].alive){
                     battle.heroes[heroIndex].rankIndex=(byte)heroIndex;
                     if(countPartyHeroes()==1)
                        battle.setBattleSlot(battle.heroes[heroIndex],4);
                     else if (countPartyHeroes()==2){
                        if(leaderSet==0){
                           battle.setBattleSlot(battle.heroes[heroIndex],5);
                           leaderSet=5;
                        } 
                        else
                           battle.setBattleSlot(battle.heroes[heroIndex],3);
                     } 
                     else if(heroIndex==0)
                        battle.setBattleSlot(battle.heroes[heroIndex],4);
                     else if (heroIndex==1)
                        battle.setBattleSlot(battle.heroes[heroIndex],5);
                     else 
                        battle.setBattleSlot(battle.heroes[heroIndex],3);
                     // After placing from stateBytes[24], the animation is reset, dead heroes get
                     // setAction(0,0,10), and stats[14] and pendingAction are cleared.
                     battle.placeHero(battle.heroes[heroIndex],battle.heroes[heroIndex].stateBytes[24]);
                     battle.heroes[heroIndex].setAnimationFrame(0,0,0);
                     if(battle.heroes[heroIndex].isDead())
                        battle.heroes[heroIndex].setAction(0,0,10);
                     battle.heroes[heroIndex].stats[14]=0;
                     battle.heroes[heroIndex].pendingAction=0;
                  }
               }
            }
            // Runs before the map-0 pass below because that pass reads frameTable and moduleData
            // entries.
            ensureLists();
            if(mapIndex==0){
               // For each spawn-group-1 sprite frame entry, bits 20..30 give a module index that
               // is doubled to index moduleData; the top byte of that word is an imageCache index,
               // which is counted. Images counted here but occupied by no enemy or alive hero are
               // then marked, and every unitStats entry naming one is set to -1 before applyArray.
               short[] spawnCounts=new short[resources.imageCache.length];
               for(int spawnIndex=0;spawnIndex<battle.spawnTable[1].length;spawnIndex++){
                  short groupId=battle.spawnTable[1][spawnIndex];
                  for(int rowIdx=0;rowIdx<resources.unitSpawnPos[groupId].length;rowIdx++)
                     for(int colIdx=0;colIdx<resources.unitSpawnPos[groupId][rowIdx].length;colIdx++)
                        for(int entryIdx=0;entryIdx<resources.frameTable[resources.unitSpawnPos[groupId][rowIdx][colIdx]].length;entryIdx++){
                           int frameOffset=((resources.frameTable[resources.unitSpawnPos[groupId][rowIdx][colIdx]][entryIdx]>>20 & 2047)<<1);
                           spawnCounts[(resources.moduleData[frameOffset]>>24 & 255)]++;
                        }
               }
               short[] occupied=new short[resources.imageCache.length];
               for(int i=0;i<battle.enemies.length;i++)
                  if(battle.enemies[i]!=null)
                     battle.countTeamSlots(battle.enemies[i],occupied);
               for(int i=0;i<battle.heroes.length;i++)
                  if(battle.heroes[i].alive)
                     battle.countTeamSlots(battle.heroes[i],occupied);
               short[] unusedTypes=new short[resources.imageCache.length];
               for(int i=0;i<spawnCounts.length;i++)
                  if(spawnCounts[i]>0 && occupied[i]==0)
                     unusedTypes[i]++;
               for(int i=0;i<battle.unitStats.length;i++)
                  if(unusedTypes[battle.unitStats[i]]>0)
                     battle.unitStats[i]=-1;
            }
            // Mode 3 when newGame is set, otherwise mode 1; enterLevel always passes true.
            resources.applyArray(battle.unitStats,newGame?3:1);
            // A progress value of -1 means no load display is active; otherwise the bar is shown
            // at 100 once, then the tip and progress are cleared.
            if(resources.progress!=-1){
               resources.progress=100;
               resources.refresh();
               resources.tipIndex=0;
               resources.progress=-1;
            }
         }
         catch(Exception ex){}
         return true;
      }
      return false;
   }
 
   /**
    * Counts heroes whose alive flag is set, dead or not; the standing and fallen counts below
    * split this same set by isDead, so the two always add up to it.
    */
   protected byte countPartyHeroes(){
      byte b1=0;
      for(int i=0;i<state.heroes.length;i++)
         if(state.heroes[i].alive)
            b1++;
      return b1;
   }
 
   protected byte countStandingHeroes(){
      byte b1=0;
      for(int i=0;i<state.heroes.length;i++)
         if(state.heroes[i].alive && !state.heroes[i].isDead())
            b1++;
      return b1;
   }
 
   protected byte countFallenHeroes(){
      byte b1=0;
      for(int i=0;i<state.heroes.length;i++)
         if(state.heroes[i].alive && state.heroes[i].isDead())
            b1++;
      return b1;
   }
 
   /**
    * Each list is filled only while empty, so repeated calls cost little. On level 0, however, the
    * glyph, page, tile, sprite and effect lists are filled every time, and the page source depends
    * on prevState (values 0 to 3; any other value leaves pageList unfilled). The six data vectors
    * are loaded the same way through loadVector.
    */
   protected void ensureLists(){
      if(resources.typeList.size()==0)
         resources.fillList(20,resources.typeList,false);
      if(resources.nameList.size()==0)
         resources.fillList(4,resources.nameList,false);
      if(resources.costList.size()==0)
         resources.fillList(9,resources.costList,false);
      if(resources.rangeList.size()==0)
         resources.fillList(10,resources.rangeList,false);
      if(resources.colorList.size()==0)
         resources.fillList(7,resources.colorList,false);
      if(resources.shapeList.size()==0)
         resources.fillList(8,resources.shapeList,false);
      if(state.levelIndex==0){
         // Only the next line depends on this check; the glyph fill after it runs regardless.
         if(resources.iconList.size()==0)
         resources.fillList(3,resources.iconList,false);
         resources.fillList(5,resources.glyphList,false);
         switch(state.prevState){
         case 0:
            resources.fillList(15,resources.pageList,false);
            break;
         case 1:
            resources.fillList(6,resources.pageList,false);
            break;
         case 2:
            resources.fillList(16,resources.pageList,false);
            break;
         case 3:
            resources.fillList(17,resources.pageList,false);
            break;
         }
         resources.fillList(12,resources.tileList,false);
         resources.fillList(13,resources.spriteList,false);
         resources.fillList(14,resources.effectList,false);
      }
      if(resources.unitTable.size()==0)
         resources.loadVector(0,resources.unitTable);
      if(resources.skillTable.size()==0)
         resources.loadVector(1,resources.skillTable);
      if(resources.equipTable.size()==0)
         resources.loadVector(2,resources.equipTable);
      if(resources.animList.size()==0)
         resources.loadVector(6,resources.animList);
      if(resources.itemTable.size()==0)
         resources.loadVector(4,resources.itemTable);
      if(resources.achievementTable.size()==0)
         resources.loadVector(5,resources.achievementTable);
   }
 
   /**
    * Applies mode 0 to three lists and empties the six data vectors, so the next ensureLists call
    * reloads those vectors from scratch.
    */
   protected void clearLists(){
      resources.applyArray(resources.itemGroups,0);
      resources.applyArray(resources.nameList,0);
      resources.applyArray(resources.iconList,0);
      resources.unitTable.removeAllElements();
      resources.skillTable.removeAllElements();
      resources.equipTable.removeAllElements();
      resources.animList.removeAllElements();
      resources.itemTable.removeAllElements();
      resources.achievementTable.removeAllElements();
   }
 
   /**
    * levelIndex is set before loading so that ensureLists sees the new level. On failure it shows
    * texts[9] formatted with the level number, sets idle and returns false. If x is 0 or more the
    * hero spawns at (x,y); a negative x only reattaches sprite frames and status bits. skipSetup
    * skips the turn-buffer setup and map-unit spawning, which loadGame supplies from the record
    * instead.
    */
   public boolean enterLevel(int level,int x,int y,int offset,boolean skipSetup){
      // levelIndex still holds the previous level here, so the timer is set only when leaving a
      // non-zero level while gameState is below 2.
      if((state.gameState<2) && (state.levelIndex!=0)){
         resources.transitionTimer=10;
      }
      resources.stateChanged=true;
      state.levelIndex=(byte)level;
      BattleScreen battleState=state;
      BattleScreen.soundTick=state.gameState;
      if(!loadResourceMap(level,state,true)){
         String[] args={""+level};
         MessageDialog.getInstance(state).show(resources.formatMessage(resources.texts[9],args),null,0);
         state.idle=true;
         return false;
      }
      state.statusField(2,level,true);
      state.statusWords[2]=0;
      // The hero's sprites come from the first entry of spawn group 1 whenever the new level is
      // non-zero and that group is not empty.
      if(state.levelIndex!=0 && state.spawnTable[1].length>0){
         short groupId=state.spawnTable[1][0];
         if(x>=0){
            state.hero.spawnAt(x,y,resources.unitSpawnPos[groupId],resources.unitIds[groupId],0,groupId);
            state.hero.setAnimationFrame(offset,offset,0);
         } 
         else{
            state.hero.frames=resources.unitSpawnPos[groupId];
            state.hero.statusBits=resources.unitIds[groupId];
         }
      }
      if(!skipSetup){
         // On the first visit the buffer is allocated with scriptTable.length+1 entries, all set
         // to 1 (4 script rows give 5 bytes), and statusField(0,2) is recorded; later visits
         // record statusField(0,1).
         if(state.turnBuffers[level]==null){
            state.turnBuffers[level]=new byte[state.scriptTable.length+1];
            for(int t=0;t<state.turnBuffers[level].length;t++)
               state.turnBuffers[level][t]=1;
            BattleScreen battle=state;
            BattleScreen battleAlias=state;
            battle.statusField(0,2,true);
         } 
         else{
            BattleScreen battle=state;
            BattleScreen battleAlias=state;
            battle.statusField(0,1,true);
         }
         // Every tile on a non-zero level is decoded. For example, with viewParams[3] = 8 and
         // tileMasks[2] = 255, a tile value of 1280 gives a group code of 5. A non-zero group or
         // extra code spawns one Unit at (col,row).
         if(state.levelIndex!=0)
            for(int row=0;row<state.mapTiles.length;row++)
               for(int col=0;col<state.mapTiles[row].length;col++){
                  int groupCode=(state.mapTiles[row][col]>>state.viewParams[3]) & state.tileMasks[2];
                  int extraCode=(state.mapTiles[row][col]>>state.viewParams[4]) & state.tileMasks[3];
                  if(groupCode>0 || extraCode>0){
                     int flagBits=0;
                     short[][] groupSprites=null;
                     boolean hasSprite=true;
                     if(groupCode>0){
                        // The tile's group code is 1-based into spawnTable[1]; it is replaced by
                        // the group id found there, which then indexes unitIds and unitSpawnPos.
                        groupCode=state.spawnTable[1][groupCode-1];
                        flagBits=resources.unitIds[groupCode];
                        groupSprites=resources.unitSpawnPos[groupCode];
                     }
                     // The unit is built without sprite arrays when it has no group, or when bits
                     // 4..9 of its flags equal 50.
                     if(groupSprites==null || ((flagBits>>4 & 63)==50))
                        hasSprite=false;
                     Unit unit=new Unit(state);
                     unit.initArrays(hasSprite);
                     unit.spawnAt(col,row,groupSprites,flagBits,extraCode,groupCode);
                     state.units.addElement(unit);
                  }
               }
      }
      // The overlay is created once and reused across levels; only its effects are reset on each
      // entry.
      if(state.overlay==null)
         state.overlay=new MapRenderer(state);
      state.overlay.resetEffects();
      state.clearDialogs();
      // Entering the level equal to pageIndex with no dialog left after clearDialogs opens a
      // ManagementScreen in mode 3.
      if((state.levelIndex==BattleScreen.pageIndex) && (state.dialogs.size()==0)){
         ManagementScreen dialog=new ManagementScreen(state);
         dialog.open(3);
         state.dialogs.addElement(dialog);
      }
      // A fresh focusUnit is created on each entry, paused and without sprite arrays.
      state.focusUnit=new Unit(state);
      state.focusUnit.initArrays(false);
      state.focusUnit.paused=true;
      return true;
   }
 
   /**
    * Opens the store named recordStoreName+slot, creating it if absent, and reads only the first
    * non-empty record ID, then stops. Returns true only if enterLevel succeeds and every read
    * through the final statusField completes; any exception while reading leaves the result false.
    */
   boolean loadGame(int slot){
      // Shows progress and a tip first, then releases the four caches with mode 2 and resets the
      // script before any record is read.
      resources.progress=1;
      resources.tipIndex=state.randomRange(55,72);
      resources.refresh();
      resources.applyArray(resources.unitRecords,2);
      resources.applyArray(resources.gridCache,2);
      resources.applyArray(resources.colorCache,2);
      resources.applyArray(resources.tileCache,2);
      state.resetScript();
      boolean loaded=false;
      RecordStore store=null;
      try{
         state.loading=true;
         store=RecordStore.openRecordStore(""+state.recordStoreName+slot,true);
         for(int recordId=1;recordId<store.getNextRecordID();recordId++){
            if(store.getRecordSize(recordId)>0){
               byte[] record=store.getRecord(recordId);
               if(record!=null){
                  ByteArrayInputStream stream=new ByteArrayInputStream(record,0,record.length);
                  DataInputStream stream1=new DataInputStream(stream);
                  try{
                     state.statusWords=(int[])resources.readArray(stream1,0,1);
                     resources.playerName=stream1.readUTF();
                     // The number of buffers comes from the existing turnBuffers array, not from
                     // the stream; each buffer is a length byte followed by that many bytes, and a
                     // length of 0 restores null.
                     for(int i2=0;i2<state.turnBuffers.length;i2++){
                        byte readByte=stream1.readByte();
                        if(readByte==0)
                           state.turnBuffers[i2]=null;
                        else{
                           state.turnBuffers[i2]=new byte[readByte];
                           stream1.read(state.turnBuffers[i2]);
                        }
                     }
                     // flags and itemCounts are read raw, sized by the arrays already held, so
                     // their lengths must match what saveGame wrote.
                     stream1.read(state.flags);
                     stream1.read(state.itemCounts);
                     for(int i2=0;i2<state.eventCounts.length;i2++)
                        state.eventCounts[i2]=stream1.readInt();
                     state.idle=false;
                     // The hero and all three party heroes are new objects filled by readState, so
                     // nothing from the session before the load survives in them.
                     state.hero=new UnitBuilder(state);
                     state.hero.readState(stream1);
                     state.hero.bagCapacity=stream1.readInt();
                     state.hero.gold=stream1.readInt();
                     state.hero.maxCount=stream1.readByte();
                     state.hero.maxLevel=stream1.readByte();
                     state.hero.bagUsed=stream1.readInt();
                     state.hero.spawnState=stream1.readByte();
                     state.heroes=null;
                     BattleScreen battleState=state;
                     state.heroes=new UnitBuilder[3];
                     for(int i2=0;i2<state.heroes.length;i2++){
                        state.heroes[i2]=new UnitBuilder(state);
                        state.heroes[i2].readState(stream1);
                     }
                     BattleScreen.messageIndex=stream1.readByte();
                     BattleScreen.savedMode=stream1.readByte();
                     state.gameState=stream1.readByte();
                     state.levelIndex=stream1.readByte();
                     // x = -1 and skipSetup = true keep enterLevel from positioning the hero or
                     // spawning map units, because the saved units come next in the stream.
                     if(enterLevel(state.levelIndex,-1,-1,0,true)){
                        short readShort=stream1.readShort();
                        // A short count is followed by each unit's state; a unit with seed 0 or
                        // more gets its frames back from unitSpawnPos[seed].
                        for(int i2=0;i2<readShort;i2++){
                           Unit ll=new Unit(state);
                           state.units.addElement(ll);
                           ((Unit)state.units.elementAt(i2)).readState(stream1);
                        if (((Unit)state.units.elementAt(i2)).seed>=0)
                           ((Unit)state.units.elementAt(i2)).frames=resources.unitSpawnPos[((Unit)state.units.elementAt(i2)).seed];
                        }
                        for (int i2=0;i2<state.heroes.length;i2++){
                           for(int i3=0;i3<state.heroes[i2].slots.length;i3++){
                              stream1.read(state.heroes[i2].slots[i3]);
                           }
                        }
                        // Queue entries are a count byte followed by fixed 14-byte records; counts
                        // is a row count followed by 3 bytes per row.
                        byte readByte=stream1.readByte();
                        state.hero.queue=new Vector<byte[]>(readByte);
                        for(int i2=0;i2<readByte;i2++){
                           byte[] bs=new byte[14];
                           stream1.read(bs);
                           state.hero.queue.addElement(bs);
                        }
                        byte readByte1=stream1.readByte();
                        state.hero.counts=new byte[readByte1][3];
                        for(int i2=0;i2<state.hero.counts.length;i2++)
                           stream1.read(state.hero.counts[i2]);
                        // When the stored date fields differ from versionA/B/C, eventCounts[8] is
                        // incremented once and the fields are overwritten; saveGame runs the same
                        // check.
                        if(state.dateFields[0]!=resources.versionA || state.dateFields[1]!=resources.versionB || state.dateFields[2]!=resources.versionC){
                           state.eventCounts[8]++;
                           state.dateFields[0]=resources.versionA;
                           state.dateFields[1]=resources.versionB;
                           state.dateFields[2]=resources.versionC;
                        }
                        // Music is stopped with playMusic(-1,0) before the saved track and loop
                        // count are started.
                        resources.musicTrack=stream1.readByte();
                        resources.musicLoops=stream1.readByte();
                        resources.playMusic(-1,0);
                        resources.playMusic(resources.musicTrack,resources.musicLoops);
                        int readInt=stream1.readInt();
                        short[] targetPos=new short[2];
                        BattleScreen battle=state;
                        // The view target is the hero's cell (stateBytes 0 and 1) plus the delta
                        // for its direction stateBytes[9], converted to screen coordinates before
                        // centering.
                        int targetX=state.hero.stateBytes[0]+BattleScreen.directionDeltas[state.hero.stateBytes[9]][0];
                        int targetY=state.hero.stateBytes[1]+BattleScreen.directionDeltas[state.hero.stateBytes[9]][1];
                        battle.gridToScreen(targetX,targetY,targetPos);
                        state.targetX=targetPos[0];
                        state.targetY=targetPos[1];
                        state.centerView(state.targetX,state.targetY,false,true);
                        // activeList is rebuilt with the hero first, then every unit, each placed
                        // through insertUnitSorted.
                        state.activeList.removeAllElements();
                        state.insertUnitSorted(state.hero);
                        for(int i3=0;i3<state.units.size();i3++)
                           state.insertUnitSorted((Unit)state.units.elementAt(i3));
                        // This int was written last by saveGame, so it is applied only after the
                        // view is rebuilt.
                        state.statusField(0,readInt,true);
                        loaded=true;
                     }
                  }
                  catch(Exception ex){

                  }
                  stream1.close();
                  break;
               }
            }
         }
         store.closeRecordStore();
      }
      catch(Exception ex){
         ex.printStackTrace();
      }
      return loaded;
   }
 
   /**
    * Serializes into memory in the same order loadGame reads, then deletes the slot's store and
    * recreates it with a single record, which starts again at ID 1, where loadGame finds it.
    * Returns true once addRecord and the close complete.
    */
   boolean saveGame(int slot){
      if(state.dateFields[0]!=resources.versionA || state.dateFields[1]!=resources.versionB || state.dateFields[2]!=resources.versionC){
         state.eventCounts[8]++;
         state.dateFields[0]=resources.versionA;
         state.dateFields[1]=resources.versionB;
         state.dateFields[2]=resources.versionC;
      }
      // Pending skills are unlocked before serializing, so the record includes them.
      state.unlockAvailableSkills();
      boolean loaded=false;
      RecordStore store=null;
      ByteArrayOutputStream stream=new ByteArrayOutputStream();
      DataOutputStream stream1=new DataOutputStream(stream);
      try{
         try{
            resources.writeArray(stream1,state.statusWords,1);
            stream1.writeUTF(resources.playerName);
            for(int i1=0;i1<state.turnBuffers.length;i1++)
               if(state.turnBuffers[i1]==null)
                  stream1.writeByte(0);
               else{
                  stream1.writeByte(state.turnBuffers[i1].length);
                  stream1.write(state.turnBuffers[i1]);
               }
            stream1.write(state.flags);
            stream1.write(state.itemCounts);
            for(int i1=0;i1<state.eventCounts.length;i1++)
               stream1.writeInt(state.eventCounts[i1]);
            state.hero.writeState(stream1);
            stream1.writeInt(state.hero.bagCapacity);
            stream1.writeInt(state.hero.gold);
            stream1.writeByte(state.hero.maxCount);
            stream1.writeByte(state.hero.maxLevel);
            stream1.writeInt(state.hero.bagUsed);
            stream1.writeByte(state.hero.spawnState);
            for(int i1=0;i1<state.heroes.length;i1++)
               state.heroes[i1].writeState(stream1);
            BattleScreen battleState=state;
            stream1.writeByte(BattleScreen.messageIndex);
            BattleScreen battle=state;
            stream1.writeByte(BattleScreen.savedMode);
            stream1.writeByte(state.gameState);
            stream1.writeByte(state.levelIndex);
            stream1.writeShort(state.units.size());
            for(int i1=0;i1<state.units.size();i1++)
               ((Unit)state.units.elementAt(i1)).writeState(stream1);
            for(int i1=0;i1<state.heroes.length;i1++)
               for(int i2=0;i2<state.heroes[i1].slots.length;i2++)
                  stream1.write(state.heroes[i1].slots[i2]);
            stream1.writeByte(state.hero.queue.size());
            for(int i1=0;i1<state.hero.queue.size();i1++)
               stream1.write((byte[])state.hero.queue.elementAt(i1));
            stream1.writeByte(state.hero.counts.length);
            for(int i1=0;i1<state.hero.counts.length;i1++)
               stream1.write(state.hero.counts[i1]);
            stream1.writeByte(resources.musicTrack);
            stream1.writeByte(resources.musicLoops);
            stream1.writeInt(state.statusField(0,0,false));
            BattleScreen battleAlias=state;
            // The slot's summary at index slot+1 (slot 1 uses index 2) lists each alive hero's
            // name, stringTable[16+stateBytes[20]], and stateBytes[5] followed by
            // stringTable[138]. A lineBreak is added after the second hero and after each one that
            // follows.
            BattleScreen.saveSlots[2+slot-1]="";
            String summary="";
            int shown=0;
            for(int i2=0;i2<state.heroes.length;i2++)
               if(state.heroes[i2].alive){
                  summary=summary+state.refMark+"4"+state.stringTable[16+state.heroes[i2].stateBytes[20]]+state.boldMark+state.refMark+5+state.heroes[i2].stateBytes[5]+state.stringTable[138]+state.boldMark+" ";
                  if(++shown>1)
                     summary=summary+state.lineBreak;
               }
            BattleScreen battleB=state;
            BattleScreen.saveSlots[2+slot-1]=summary;
            // The old store is removed before the buffer is written, so a slot never holds more
            // than the one new record.
            RecordStore.deleteRecordStore(""+state.recordStoreName+slot);
         }
         catch(Exception ex){}
         stream1.close();
         byte[] bs=stream.toByteArray();
         store=RecordStore.openRecordStore(""+state.recordStoreName+slot,true);
         try{
            store.addRecord(bs,0,bs.length);
         }
         finally{
            store.closeRecordStore();
         }
         loaded=true;
      }
      catch(Exception ex){}
      return loaded;
   }

   /**
    * Variant 0 draws five nested fills, each inset one more pixel, then corner frames 0 to 3.
    * Other variants fill the inside with fillColor when style is 0. For variant 1 or higher, edge
    * frames are tiled: 4 on top, 6 on the bottom, 5 on the left and 7 on the right, and then the
    * corners are drawn. A negative variant draws only that fill. The right edge is skipped when a
    * clip is given and x+width passes clip[2].
    */
   protected void drawFramedSprite(Graphics graphics,int x,int y,int width,int height,int fillColor,int stepX,int stepY,int style,int extra,int variant,short[] clip){
      if(variant==0){
         graphics.setColor(13992052);
         graphics.fillRect(x,y,width,height);
         graphics.setColor(9199706);
         graphics.fillRect(x+1,y+1,width-2,height-2);
         graphics.setColor(12752823);
         graphics.fillRect(x+2,y+2,width-4,height-4);
         graphics.setColor(16236648);
         graphics.fillRect(x+3,y+3,width-6,height-6);
         graphics.setColor(16770230);
         graphics.fillRect(x+4,y+4,width-8,height-8);
         resources.drawSprite(graphics,resources.spriteSheet,x,y,variant,0,clip);
         resources.drawSprite(graphics,resources.spriteSheet,x+width,y,variant,1,clip);
         resources.drawSprite(graphics,resources.spriteSheet,x+width,y+height,variant,2,clip);
         resources.drawSprite(graphics,resources.spriteSheet,x,y+height,variant,3,clip);
      }
      else{
         switch(style){
         case 0:
            fillColorRect(graphics,x+4,y+4,width-8,height-8,fillColor,clip);
            break;
         }
         if(variant>=0){
            if(variant>1){
               int cornerFlag=0;
               // For variant 2 and up, the last step is pulled back 5 px and ends the run. With
               // width 40 and stepX 12, tiles go at 12, then 24 becomes 19 because 36 is at least
               // 35, and the loop stops.
               for(int posX=stepX;posX<width-stepX;posX+=stepX){
                  if(posX+stepX>=width-5){
                     posX-=5;
                     cornerFlag=1;
                  }
                  resources.drawSprite(graphics,resources.spriteSheet,posX+x,y,variant,4,clip);
                  resources.drawSprite(graphics,resources.spriteSheet,posX+x,y+height,variant,6,clip);
                  if(cornerFlag!=0)
                     break;
               }
               int edgeFlag=0;
               for(int posY=stepY;posY<height-stepY;posY+=stepY){
                  if(posY+stepY>=height-5){
                     posY-=5;
                     edgeFlag=1;
                  }
                  resources.drawSprite(graphics,resources.spriteSheet,x,posY+y,variant,5,clip);
                  if(clip!=null){
                     if(width+x<=clip[2])
                        resources.drawSprite(graphics,resources.spriteSheet,x+width,posY+y,variant,7,clip);
                  } 
                  else
                     resources.drawSprite(graphics,resources.spriteSheet,x+width,posY+y,variant,7,clip);
                  if(edgeFlag!=0)
                     break;
               }
            }
            else{
               // Variant 1 steps without adjustment: width 40 and stepX 12 draw at 12 and 24,
               // because the loop runs while posX is below 28.
               for(int posX=stepX;posX<width-stepX;posX+=stepX){
                  resources.drawSprite(graphics,resources.spriteSheet,posX+x,y,variant,4,clip);
                  resources.drawSprite(graphics,resources.spriteSheet,posX+x,y+height,variant,6,clip);
               }
               for(int posY=stepY;posY<height-stepY;posY+=stepY){
                  resources.drawSprite(graphics,resources.spriteSheet,x,y+posY,variant,5,clip);
                  if(clip!=null){
                     if(width+x<=clip[2])
                        resources.drawSprite(graphics,resources.spriteSheet,x+width,y+posY,variant,7,clip);
                  } 
                  else
                     resources.drawSprite(graphics,resources.spriteSheet,x+width,y+posY,variant,7,clip);
               }
            }
            resources.drawSprite(graphics,resources.spriteSheet,x,y,variant,0,clip);
            resources.drawSprite(graphics,resources.spriteSheet,x+width,y,variant,1,clip);
            resources.drawSprite(graphics,resources.spriteSheet,x+width,y+height,variant,2,clip);
            resources.drawSprite(graphics,resources.spriteSheet,x,y+height,variant,3,clip);
         }
      }
   }
 
   /**
    * Uses element 1 of sprites as a list of frame ids; index modulo its length picks one. Each
    * frame entry packs a module id (bits 20..30) and x and y offsets (bits 10..19 and 0..9, each
    * minus 512), and draws one character per entry until entries or text run out. Modules whose
    * top byte is 42 pass 2 instead of 1 as the font index. For width 6 and text "123", x shifts by
    * 6*3/2 = 9, plus 7.
    */
   void drawSpriteText(Graphics graphics,Vector sprites,int x,int y,int index,String text,short[] clip){
      if(sprites.size()<2)
         return;
      short[] spriteList=(short[])sprites.elementAt(1);
      int spriteIndex=index%spriteList.length;
      int[] spriteRef={spriteList[spriteIndex]};
      int[] glyphEntries=resources.frameTable[spriteRef[0]];
      if(glyphEntries.length<=0)
         return;
      for(int charPos=0;charPos<glyphEntries.length && charPos<text.length();charPos++){
         int glyphId=(glyphEntries[charPos]>>20) & 2047;
         int offX=((glyphEntries[charPos]>>10) & 1023)-512;
         int offY=(glyphEntries[charPos] & 1023)-512;
         int dataOff=glyphId<<1;
         int glyphWidth=(resources.moduleData[dataOff+1]>>12) & 4095;
         int scale=1;
         if(((resources.moduleData[dataOff]>>24) & 255)==42)
            scale=2;
         drawGlyphText(graphics,x+offX-(glyphWidth*text.length())/2-7,y+offY,""+text.charAt(charPos),false,clip,scale,glyphWidth);
      }
   }
 
   /**
    * Digits map to glyphs 0 to 9; '+', '-', '*', '%' and '/' map to 10 to 14; the three listed
    * characters map to 15 to 17. Any other character leaves a blank advance. Centered text "12"
    * with spacing 8 at x 100 starts at 92.
    */
   protected void drawGlyphText(Graphics graphics,int x,int y,String text,boolean centered,short[] clip,int fontIndex,int charSpacing){
      if(centered)
         x-=(text.length()*charSpacing)/2;
      for(int charPos=0;charPos<text.length();charPos++){
         char ch=text.charAt(charPos);
         int glyph=ch-'0';
         switch(ch){
         case '+':
            glyph=10;
            break;
         case '-':
            glyph=11;
            break;
         case '*':
            glyph=12;
            break;
         case '%':
            glyph=13;
            break;
         case '/':
            glyph=14;
            break;
         case '\u672A':
            glyph=15;
            break;
         case '\u547D':
            glyph=16;
            break;
         case '\u4E2D':
            glyph=17;
            break;
         }
         if(glyph>=0 && glyph<=17){
            resources.drawSprite(graphics,resources.glyphList,x,y,fontIndex,glyph,null);
            x+=charSpacing;
         } 
         else x+=charSpacing;
      }
   }
 
   /**
    * clip doubles as the frame-id list, falling back to element 1 of sprites. part 0 or more
    * selects a single entry, and a negative part allows all. Each matching non-negative entry
    * overwrites bounds, so the returned width and height come from the last one, or are {0,0} if
    * none match. Returns null for an empty frame or a part past the end.
    */
   short[] computeBounds(short[] clip,Vector sprites,int x,int y,int index,int part){
      short[] bounds={0,0,0,0};
      if(clip==null){
         if(sprites.size()<2)
            return null;
         clip=(short[])sprites.elementAt(1);
      }
      int spriteIndex=index%clip.length;
      int[] spriteRef={clip[spriteIndex]};
      int[] entries=resources.frameTable[spriteRef[0]];
      if(entries.length<=0)
         return null;
      if(part>entries.length-1)
         return null;
      for(int entryIdx=0;entryIdx<entries.length;entryIdx++){
         if(part>=0 && entryIdx!=part)
            continue;
         if(entries[entryIdx]>=0){
            int frameIdx=(entries[entryIdx]>>20) & 2047;
            setBoundsFromFrame(x+(((entries[entryIdx]>>10) & 1023)-512),y+((entries[entryIdx] & 1023)-512),frameIdx,bounds);
         }
      }
      return new short[]{(short)(bounds[2]-bounds[0]),(short)(bounds[3]-bounds[1])};
   }
 
   /**
    * Word 2*frame+1 of moduleData packs width in bits 12..23 and height in bits 0..11, and the box
    * is centered on (x,y). Width 20 and height 10 at (50,30) give 40,25,60,35.
    */
   void setBoundsFromFrame(int x,int y,int frame,short[] bounds){
      int idx=frame<<1;
      int width=(resources.moduleData[idx+1]>>12) & 4095;
      int height=resources.moduleData[idx+1] & 4095;
      bounds[0]=(short)(x-(width>>1));
      bounds[1]=(short)(y-(height>>1));
      bounds[2]=(short)(bounds[0]+width);
      bounds[3]=(short)(bounds[1]+height);
   }
 
   /**
    * The first matching entry sets bounds and later ones widen it; if nothing matches, the
    * caller's bounds stay untouched.
    */
   void unionFrameBounds(int x,int y,int frame,short[] bounds,int part){
      short[] frameBounds={0,0,0,0};
      int[] frameRef={frame};
      int started=0;
      int[] entries=resources.frameTable[frame];
      if(entries.length<=0)
         return;
      for(int entryIdx=0;entryIdx<entries.length;entryIdx++){
         if(part>=0 && entryIdx!=part)
            continue;
         if(entries[entryIdx]>=0){
            int frameIdx=(entries[entryIdx]>>20) & 2047;
            int offX=((entries[entryIdx]>>10) & 1023)-512;
            int offY=(entries[entryIdx] & 1023)-512;
            if(started==0){
               setBoundsFromFrame(x+offX,y+offY,frameIdx,bounds);
               started=1;
            } 
            else{
               setBoundsFromFrame(x+offX,y+offY,frameIdx,frameBounds);
               if(bounds[0]>frameBounds[0])
                  bounds[0]=frameBounds[0];
               if(bounds[1]>frameBounds[1])
                  bounds[1]=frameBounds[1];
               if(bounds[2]<frameBounds[2])
                  bounds[2]=frameBounds[2];
               if(bounds[3]<frameBounds[3])
                  bounds[3]=frameBounds[3];
            }
         }
      }
   }
 
   /**
    * Returns the widest line in pixels from font.stringWidth, or 0 for null. lines[0] is read
    * before the loop, so at least one line is needed, and widths, when given, must hold
    * lines.length values.
    */
   int measureWidth(String[] lines,int[] widths){
      if(lines==null)
         return 0;
      int width=resources.font.stringWidth(lines[0]);
      if(widths!=null)
         widths[0]=width;
      for(int i=1;i<lines.length;i++){
         int lineWidth=resources.font.stringWidth(lines[i]);
         if(widths!=null)
            widths[i]=lineWidth;
         if(width<lineWidth)
            width=lineWidth;
      }
      return width;
   }
 
   /**
    * The clip is read as left, top, right, bottom and turned into width and height. Afterwards the
    * clip is reset to the full screen, so any clip set earlier is not restored. Five fills, each
    * inset one pixel, end with color.
    */
   protected void drawClippedPanel(Graphics graphics,int x,int y,int width,int height,int unused1,int unused2,int unused3,int color,short[] clip){
      if(clip!=null)
         graphics.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
      graphics.setColor(14123126);
      graphics.fillRect(x,y,width,height);
      graphics.setColor(9199962);
      graphics.fillRect(x+1,y+1,width-2,height-2);
      graphics.setColor(12884153);
      graphics.fillRect(x+2,y+2,width-4,height-4);
      graphics.setColor(16301926);
      graphics.fillRect(x+3,y+3,width-6,height-6);
      graphics.setColor(color);
      graphics.fillRect(x+4,y+4,width-8,height-8);
      graphics.setClip(0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);
   }
 
   /**
    * The darker bottom strip and right line are drawn first; the lighter body fills are drawn
    * after them and leave those edges showing as a shadow.
    */
   void drawBevelBox(Graphics graphics,int x,int y,int width,int height,short[] clip){
      if(clip!=null)
         graphics.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
      graphics.setColor(9194852);
      graphics.fillRect(x+2,y+height-2,width-3,2);
      graphics.drawLine(x+width-1,y+1,x+width-1,y+height-1);
      graphics.setColor(12221029);
      graphics.fillRect(x,y+1,width-1,height-3);
      graphics.fillRect(x+1,y+1,width-3,height-2);
      graphics.drawLine(x+1,y,x+width-2,y);
      graphics.setClip(0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);
   }
 
   /**
    * Two overlapping fills leave the four corner pixels unpainted. A 10x6 box covers columns x to
    * x+9 on rows y+1 to y+4, and columns x+1 to x+8 on rows y to y+5.
    */
   void fillClippedRect(Graphics graphics,int x,int y,int width,int height,int color,short[] clip){
      if(clip!=null)
         graphics.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
      graphics.setColor(color);
      graphics.fillRect(x,y+1,width,height-2);
      graphics.fillRect(x+1,y,width-2,height);
      graphics.setClip(0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);
   }
 
   void fillColorRect(Graphics graphics,int x,int y,int width,int height,int color,short[] clip){
      if(clip!=null)
         graphics.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
      graphics.setColor(color);
      graphics.fillRect(x,y,width,height);
      graphics.setClip(0,0,GameCanvas2.screenWidth,GameCanvas2.screenHeight);
   }
 
   /**
    * Frames 8 and 9 are centered on the top edge and frames 10 and 11 on the bottom edge, all with
    * variant 0.
    */
   void drawEndCaps(Graphics graphics,int x,int y,int width,int height,short[] clip){
      resources.drawSprite(graphics,resources.spriteSheet,x+width/2,y,0,8,clip);
      resources.drawSprite(graphics,resources.spriteSheet,x+width/2,y,0,9,clip);
      resources.drawSprite(graphics,resources.spriteSheet,x+width/2,y+height,0,10,clip);
      resources.drawSprite(graphics,resources.spriteSheet,x+width/2,y+height,0,11,clip);
   }
 
   /**
    * Mode 0 draws the absolute value one digit sprite at a time, so the sign is dropped. Digits
    * are counted by raising limit tenfold while abs is at least limit, up to 9 digits: 4070 passes
    * 10, 100 and 1000 and stops at 10000, giving 4. fixedDigits above 0 overrides the count,
    * padding with zeros or dropping high digits. Any other mode draws value directly as a frame
    * index.
    */
   void drawNumber(Graphics graphics,Vector sprites,int mode,int spacing,int value,int x,int y,int fontIndex,int alignMode,int fixedDigits,short[] clip){
      int number=value;
      int digits=1;
      int abs=Math.abs(number);
      if(mode==0){
         int limit=10;
         for(int d=0;d<8 && abs>=limit;d++){
            if(limit>=10)
               limit*=10;
            digits++;
         }
         if(fixedDigits>0)
            digits=fixedDigits;
         int[] places=new int[digits];
         for(int d=places.length-1;d>=0;d--){
            places[d]=abs%10;
            abs/=10;
         }
         if(alignMode==0){
            for(int d=0;d<places.length;d++)
               resources.drawSprite(graphics,sprites,x+(spacing+1)*d,y,fontIndex,places[d],clip);
         }
         else{
            // Right alignment makes the last digit start at x-(spacing+1), with earlier digits
            // further left by the same pitch.
            for(int d=0;d<places.length;d++)
               resources.drawSprite(graphics,sprites,x-(spacing+1)*(places.length-d),y,fontIndex,places[d],clip);
         }
      }
      else{
         resources.drawSprite(graphics,sprites,x,y,fontIndex,number,clip);
      }
   }
 
   /**
    * Draws the same five nested fills as variant 0 of drawFramedSprite, then frame 9 at the
    * top-left corner and frame 8 at the top-right corner in the given variant.
    */
   protected void drawTitledBox(Graphics graphics,int x,int y,int width,int height,int unused1,int unused2,int unused3,int variant,short[] clip){
      graphics.setColor(13992052);
      graphics.fillRect(x,y,width,height);
      graphics.setColor(9199706);
      graphics.fillRect(x+1,y+1,width-2,height-2);
      graphics.setColor(12752823);
      graphics.fillRect(x+2,y+2,width-4,height-4);
      graphics.setColor(16236648);
      graphics.fillRect(x+3,y+3,width-6,height-6);
      graphics.setColor(16770230);
      graphics.fillRect(x+4,y+4,width-8,height-8);
      resources.drawSprite(graphics,resources.spriteSheet,x,y,variant,9,clip);
      resources.drawSprite(graphics,resources.spriteSheet,x+width,y,variant,8,clip);
   }
}
