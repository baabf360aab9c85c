import com.hellomoto.fullscreen.FullCn;

public final class BattleSide extends FullCn
  implements Runnable
{
  public BattleMatch gameState;
  public BattleSide linkedGame;
  public byte mode;
  public int frame;
  public Sprite[] sprites;
  public static int extraHeight;
  public int originX;
  public int baseY2;
  public int centerX;
  public int centerY;
  public int width;
  public int altWidth;
  public int charged;
  public boolean active;
  public boolean attacking;
  public byte attackType;
  public byte facing;
  public long startTime;
  public byte stance;
  public Sprite2 actorSprite;
  public Sprite2 bodyGroup;
  public Sprite2 boneGroup;
  public Sprite2[] buttons;
  public int[] angles;
  public int buttonCount;
  public int buttonGroup;
  public Sprite2 labelGroup;
  public static boolean attackDone;
  private static String[] encodedStrings;
  private static long clockBase;
  private int cachedHash;
  private static int expectedCheck0 = 19526;
  private static long scrambleKey17 = 323471318L;
  
  /**
   * Per-tick attack state machine. The modes run 1 (windup), 2 (cast), 3 (effect timeline), 5
   * (recovery) and back to 0. Any other mode value does nothing here.
   */
  public final void updateAttack()
  {
    switch (this.mode)
    {
      case 1:
        // The windup holds for 100 units of gameState.currentTime before the cast animation
        // starts.
        if (this.gameState.currentTime - this.startTime >= 100L)
        {
          this.actorSprite.setAnimation(1, false);
          this.mode = 2;
          this.actorSprite.animSpeed = 1;
          return;
        }
        break;
      
      case 2:
      {
        int done = 0;
        int spare = 0;
        // tick is zeroed whenever mode 2 exits, so these spawns fire once per cast, on its first
        // call.
        if (this.actorSprite.tick == 0)
        {
          if ((!this.attacking) && (this.stance != 11)) this.spawnMarker(this.centerX, this.baseY2 - this.actorSprite.frames[2].height, 100);
          if (this.attackType == 6) this.spawnSplashAt(this.centerX, this.baseY2, true);
          if (this.attackType == 5) this.spawnSplashAt(this.linkedGame.centerX, this.baseY2, true);
          this.showBanner();
        }
        this.actorSprite.tick += 1;
        // Ten calls after entry, the cast finishes and hands over to the effect timeline.
        if (this.actorSprite.tick >= 10)
          done = 1;
        if (done != 0)
        {
          this.actorSprite.tick = 0;
          this.actorSprite.setAnimation(2, false);
          this.actorSprite.animSpeed = 1;
          this.mode = 3;
          return;
        }
        break;
      }
      
      case 3:
      {
        int targetX = this.linkedGame.centerX;
        
        // Without bodyGroup the target is the opponent's center itself. With it, the target is
        // shifted left by half its width so the sprite is centered there.
        if (this.bodyGroup != null)
        {
          targetX = this.linkedGame.centerX - (this.bodyGroup.width >> 1);
        }
        
        // Half the opponent's idle frame width minus 5. For example, a width of 40 gives 15.
        int spread = (this.linkedGame.actorSprite.frames[0].width >> 1) - 5;
        int count = 1;
        int spare1 = 0;
        int spare2 = 0;
        
        // Type 10 is driven entirely by frame number. It sets up at 0, hits at 6, shakes over 7 to
        // 15, slides at 16, moves to this side at 17, hides at 18, bursts at 19 and ends at 36.
        if (this.attackType == 10)
        {
          if (this.frame == 0)
          {
            this.setSelection(14417960, 2, false);
            this.spawnBarAt(this.linkedGame.centerX, this.linkedGame.baseY2, 100, (byte)7, 60);
          }
          
          if (this.frame == 6)
          {
            if (this.active)
            {
              this.spawnBurstAt(this.linkedGame.centerX, this.baseY2, true);
              this.spawnEffectAt(this.linkedGame.centerX, this.linkedGame.baseY2 - this.gameState.effectSprite.height, true);
              this.spawnImpactAt(this.linkedGame.centerX, this.linkedGame.centerY, true);
              this.gameState.shake(200, true);
              this.linkedGame.setFrameIndex(4);
              this.linkedGame.beginGaugeDrop();
            } else {
              this.linkedGame.resetPose();
            }
            // boneGroup is only assigned here, and frames 7 to 18 dereference it, so frame 6 must
            // run before them.
            this.boneGroup = this.spawnBarAt(this.linkedGame.centerX, this.linkedGame.baseY2, 100, (byte)7, 60);
            this.boneGroup.animSpeed = 0;
          }
          
          if ((this.frame > 6) && (this.frame <= 15))
          {
            // Even frames shift by +2 and odd frames by -2, giving a 2-pixel jitter.
            int sign = (this.frame & 0x1) == 0 ? 1 : -1;
            this.boneGroup.offsetX = (2 * sign);
          }
          
          if (this.frame == 16)
          {
            this.boneGroup.setPosition(this.boneGroup.x - (this.width >> 1), this.boneGroup.y);
          }
          
          if (this.frame == 17)
          {
            this.boneGroup.setPosition(this.originX + 17, this.centerY - 5);
            this.actorSprite.setAnimation(3, false);
          }
          if (this.frame == 18)
          {
            this.boneGroup.visible = false;
          }
          if (this.frame == 19)
          {
            if (this.stance == 11)
            {
              this.actorSprite.setAnimation(4, false);
            }
            this.spawnBurst((byte)4, this.originX + 23, this.centerY + 3);
            if (this.active)
            {
              this.gameState.shake(200, false);
            }
          }
          if (this.frame == 36)
          {
            // The increment below runs after this reset, so frame is 1 when recovery starts.
            this.frame = 0;
            this.actorSprite.setAnimation(0, false);
            this.mode = 5;
            this.startTime = this.gameState.currentTime;
          }
          this.frame += 1;
          return;
        }
        
        // Types 11 and 12 use the strike timeline at the bottom, and 3, 4, 7 and 8 use orbs or
        // columns. Types 5 and 6 use pillars. Any other type breaks out without advancing frame,
        // so mode 3 repeats unchanged on every call.
        if ((this.attackType != 11) && (this.attackType != 12))
        {
          if ((this.attackType != 3) && (this.attackType != 4) && (this.attackType != 7) && (this.attackType != 8))
          {
            if ((this.attackType != 5) && (this.attackType != 6))
            {
              break;
            }
            int pillarCount = 2;
            // Example: travel 40 with delay 2 gives step 20, the pixels a type 6 pillar moves per
            // tick before landing. delay is 1 or 2 here, so the guard always passes.
            int travel = this.attacking ? this.altWidth : this.width;
            int delay = 2;
            if (this.attackType == 5) delay = 1;
            int step = 0;
            if (delay != 0) step = travel / delay;
            // bodyGroup is dereferenced from here on, so types 3 to 8 require it to be non-null.
            int columnX = this.facing == 1 ? this.centerX - this.bodyGroup.width : this.centerX;
            if (this.attackType == 5) columnX = targetX;
            if (this.frame == 1)
            {
              this.buttonGroup = targetX;
              this.buttonCount = (this.linkedGame.baseY2 - this.bodyGroup.height);
              // Type 5 makes 2 pillars, or 3 when attacking. Type 6 makes 3, or 6 when attacking.
              if (this.attackType == 6)
              {
                pillarCount = 3;
                if (this.attacking) pillarCount = 6;
              } else if (this.attacking) {
                pillarCount = 3;
              }
              this.buttons = new Sprite2[pillarCount];
              int columnY = this.buttonCount;
              for (int n = 0; n < this.buttons.length; n++)
              {
                this.buttons[n] = Sprite2.create(this.bodyGroup, 0, 0, 0, -1, 100, (byte)0);
                this.buttons[n].setPosition(columnX, columnY);
                this.buttons[n].animated = false;
                this.buttons[n].overlay = true;
                this.gameState.addSprite(this.buttons[n]);
                // Pillars stack upward, overlapping by 1 pixel. After the third, a second column
                // starts back at the base, half a width toward the facing side.
                columnY -= this.bodyGroup.height - 1;
                if (n == 2)
                {
                  columnY = this.buttonCount;
                  columnX += (this.facing == 1 ? this.bodyGroup.width >> 1 : -(this.bodyGroup.width >> 1));
                }
              }
            }
            if ((this.frame > 1) && (this.buttons != null))
            {
              int range = this.linkedGame.actorSprite.frames[0].width >> 1;
              if (range > 15)
                range = 15;
              int hitX = targetX + Font.random(-range, range);
              
              for (int n = 0; n < this.buttons.length; n++)
              {
                // The second column (pillars 3 onward) gets its own random hit position.
                if (n == 3)
                  hitX = targetX + Font.random(-range, range);
                this.buttons[n].tick += 1;
                int jitter = 0;
                
                // Only the base pillar of each column stays exactly on hitX. The others wobble by
                // up to 5 pixels.
                if ((n != 0) && (n != 3))
                  jitter = Font.random(-5, 5);
                // Once tick passes delay, a pillar has landed and snaps to the hit position.
                // Before that, only type 6 pillars travel.
                if (this.buttons[n].tick > delay)
                {
                  if ((this.attacking) && (this.attackType == 6))
                  {
                    // For an attacking type 6, pillars stop updating after delay + 18. Exactly at
                    // that tick the first column is pushed left (-8) and the second right (+8).
                    // The three labels spawned alongside drift by 0, +6 and -6.
                    if (this.buttons[n].tick > delay + 18)
                      continue;
                    if (this.buttons[n].tick == delay + 18)
                    {
                      if (n >= 3)
                        this.buttons[n].velocityX = 8;
                      else {
                        this.buttons[n].velocityX = -8;
                      }
                      if (n == 0)
                      {
                        this.setSelection(16777215, 9, true);
                        for (int label = 0; label < 3; label++)
                        {
                          int labelX = this.linkedGame.centerX - (this.labelGroup.width >> 1);
                          int labelY = this.linkedGame.baseY2 - this.buttons[0].height - (this.buttons[0].height >> 1);
                          
                          int drift = 0;
                          if (label == 1) {
                            drift = 6;
                          }
                          if (label == 2) {
                            drift = -6;
                          }
                          Sprite2 sprite = Sprite2.create(this.labelGroup, 0, drift, 0, 2, 100, (byte)0);
                          
                          sprite.setPosition(labelX, labelY);
                          sprite.overlay = true;
                          this.gameState.addSprite(sprite);
                        }
                      }
                    }
                  }
                  this.buttons[n].setPosition(hitX + jitter, this.buttons[n].y);
                  // Pushes the opponent back by tick - delay each tick until its offset is no
                  // longer above -12. The offset is restored to 0 when the attack ends.
                  if ((n == 0) && (this.attacking) && (this.attackType == 5) && (this.linkedGame.background.stance != 11) && (this.linkedGame.actorSprite.offsetX > -12))
                    this.linkedGame.actorSprite.offsetX -= this.buttons[n].tick - delay;
                }
                else
                {
                  if (this.attackType == 6)
                  {
                    this.buttons[n].setPosition(this.buttons[n].x + step, this.buttons[n].y);
                    if (n == 0)
                      this.spawnEffectAt(this.buttons[n].x, this.buttons[n].y + this.buttons[n].height - this.gameState.effectSprite.height, false);
                  }
                  if (this.buttons[n].tick == delay)
                  {
                    this.buttons[n].animated = true;
                    this.buttons[n].animSpeed = 3;
                    if (this.attacking) this.buttons[n].animSpeed += 3;
                    if (n == 0)
                    {
                      if (this.active) {
                        this.linkedGame.setFrameIndex(8);
                      } else {
                        this.linkedGame.resetPose();
                      }
                      
                      if (this.attacking)
                      {
                        this.linkedGame.setFrameIndex(20);
                        this.gameState.shake(300, false);
                      }
                    }
                  }
                }
              }
              
              // Completion is judged by the first pillar alone becoming invisible. The other
              // pillars are not checked.
              if (!this.buttons[0].visible)
              {
                if (this.active)
                {
                  if (this.linkedGame.actorSprite.offsetX != 0)
                  {
                    this.linkedGame.actorSprite.offsetX = 0;
                    this.gameState.shake(200, false);
                  }
                  this.spawnEffectAt(this.linkedGame.centerX - (this.gameState.effectSprite.width >> 1), this.linkedGame.baseY2 - this.gameState.effectSprite.height, false);
                  this.spawnImpactAt(this.linkedGame.centerX, this.linkedGame.centerY, false);
                  this.linkedGame.beginGaugeDrop();
                }
                this.frame = 0;
                this.actorSprite.setAnimation(0, false);
                this.mode = 5;
                this.startTime = this.gameState.currentTime;
                return;
              }
            }
            this.frame += 1;
            return;
          }
          
          int spare3 = 0;
          // Orbit radius is at least 20 pixels.
          int radius = spread < 20 ? 20 : spread;
          if (this.frame == 1)
          {
            int placeX = targetX;
            this.buttonGroup = targetX;
            this.buttonCount = (this.linkedGame.baseY2 - this.bodyGroup.height);
            
            if ((this.attackType == 4) || (this.attackType == 8)) {
              count = 3;
              this.buttonCount -= 5;
            }
            
            if ((this.attacking) && (this.attackType == 3)) {
              count = 3;
              radius = 0;
            }
            
            this.buttons = new Sprite2[count];
            this.angles = new int[count];
            
            for (int n = 0; n < this.buttons.length; n++)
            {
              // Orbs start 120 degrees apart (0, 120, 240). With radius 0 (attacking type 3) all
              // angles stay 0.
              if (radius != 0) this.angles[n] = (n * 120);
              // A non-attacking type 4 rotates its start angles by 210, giving 210, 330 and 90.
              if ((!this.attacking) && (this.attackType == 4)) this.angles[n] = ((this.angles[n] + 210) % 360);
              this.buttons[n] = Sprite2.create(this.bodyGroup, 0, 0, 0, 3, 100, (byte)0);
              
              if ((this.attackType != 8) && (this.attackType != 4))
              {
                if (this.attacking)
                {
                  // These start one width left of the target and move right at width / 4 per tick,
                  // for example 10 for a width of 40. Frame 5 snaps them into place and stops
                  // them.
                  this.buttons[n].setPosition(placeX - this.width, this.linkedGame.baseY2 - this.buttons[n].height);
                  this.buttons[n].velocityX = (this.width / 4);
                  this.buttons[n].animSpeed = -1;
                } else {
                  this.buttons[n].setPosition(placeX, this.linkedGame.baseY2 - this.buttons[n].height);
                }
                // Sets the x for the next orb: the second lands spread to the right, the third
                // spread to the left.
                placeX = n == 0 ? targetX + spread : targetX - spread;
              }
              else
              {
                // The products are shifted right by 10, so MathUtil results are treated as scaled
                // by 1024. The vertical term is also divided by 3, flattening the orbit into an
                // ellipse.
                this.buttons[n].setPosition(this.buttonGroup + (radius * MathUtil.cos(this.angles[n]) >> 10), this.buttonCount + (radius * MathUtil.sin(this.angles[n]) / 3 >> 10));
              }
              
              this.buttons[n].overlay = true;
              this.gameState.addSprite(this.buttons[n]);
            }
            if (!this.active) {
              this.linkedGame.resetPose();
            } else if ((!this.attacking) && (this.attackType == 7)) {
              this.setSelection(0, 18, true);
            }
          }
          if ((this.attacking) && ((this.attackType == 7) || (this.attackType == 3)) && (this.frame == 5))
          {
            int placeX = targetX;
            for (int n = 0; n < this.buttons.length; n++)
            {
              this.buttons[n].setPosition(placeX, this.linkedGame.baseY2 - this.buttons[n].height);
              placeX = n == 0 ? targetX + spread : targetX - spread;
              this.buttons[n].velocityX = 0;
              this.buttons[n].animSpeed = 2;
            }
          }
          
          if ((this.frame > 1) && (this.buttons != null))
          {
            if ((this.attacking) && (this.attackType == 7))
            {
              if (this.frame == 2)
              {
                this.buttons[0].animSpeed = 4;
                this.gameState.shake(600, false);
                this.setSelection(0, 22, true);
                this.linkedGame.setFrameIndex(10);
              }
              int range = this.linkedGame.actorSprite.frames[0].width >> 1;
              
              int hitX = targetX + Font.random(-range, range);
              
              this.buttons[0].setPosition(hitX, this.buttons[0].y);
              
              if ((this.frame & 0x1) == 0)
              {
                Sprite2 sprite = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
                sprite.setPosition(hitX, this.linkedGame.baseY2 - sprite.height);
                sprite.overlay = true;
                this.gameState.addSprite(sprite);
              }
            }
            
            if ((this.attackType == 4) || (this.attackType == 8))
            {
              if (this.frame == 2)
              {
                for (int n = 0; n < this.buttons.length; n++)
                {
                  if (this.attacking) {
                    this.buttons[n].animSpeed = 6;
                  } else {
                    this.buttons[n].animSpeed = 3;
                  }
                }
                if ((this.attacking) && (this.attackType == 8))
                {
                  this.gameState.shake(900, false);
                  this.linkedGame.setFrameIndex(16);
                  this.setSelection(0, 34, true);
                }
              }
              if ((this.attacking) && (this.attackType == 4))
              {
                if (this.frame == 2)
                {
                  this.setSelection(0, 34, true);
                }
                if (this.frame == 22)
                {
                  this.gameState.shake(500, false);
                  this.linkedGame.setFrameIndex(8);
                  this.spawnFlashAt(this.linkedGame.centerX, this.linkedGame.baseY2, 500, false);
                }
              }
              
              for (int n = 0; n < this.buttons.length; n++)
              {
                int orbit = radius;
                
                this.buttons[n].setPosition(this.buttonGroup + (orbit * MathUtil.cos(this.angles[n]) >> 10), this.buttonCount + (orbit * MathUtil.sin(this.angles[n]) / 3 >> 10));
                
                // Type 8, and type 4 when attacking, advance 30 degrees per frame, which is one
                // revolution every 12 frames. The % 360 keeps angles in 0 to 359.
                if ((this.attackType == 8) || ((this.attacking) && (this.attackType == 4))) this.angles[n] = ((this.angles[n] + 30) % 360);
                // Every sixth frame, type 8 drops an effect under each orb.
                if ((this.attackType == 8) && (this.frame % 6 == 0))
                {
                  Sprite2 sprite = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
                  sprite.setPosition(this.buttons[n].x, this.buttons[n].y + this.buttons[n].height - sprite.height);
                  this.gameState.addSprite(sprite);
                }
              }
            }
            // Ends when the first orb becomes invisible. The opponent is only hit and drained when
            // active is true.
            if (!this.buttons[0].visible)
            {
              if (this.active)
              {
                if ((this.attackType == 3) || (this.attackType == 4)) this.spawnImpactAt(this.linkedGame.centerX, this.linkedGame.centerY, true);
                this.gameState.shake(100, false);
                this.linkedGame.setFrameIndex(2);
                if ((this.attacking) && (this.attackType == 3))
                {
                  this.gameState.shake(200, false);
                  this.linkedGame.setFrameIndex(4);
                  this.gameState.triggerEvent(3, 0);
                }
                
                this.spawnEffectAt(this.linkedGame.centerX, this.linkedGame.baseY2 - this.gameState.effectSprite.height, true);
                this.linkedGame.beginGaugeDrop();
              }
              this.frame = 0;
              this.actorSprite.setAnimation(0, false);
              this.mode = 5;
              this.startTime = this.gameState.currentTime;
              return;
            }
          }
          this.frame += 1;
          return;
        }
        
        int distance = this.linkedGame.centerX - this.centerX;
        // strikeX is recomputed on every call, so the additions below never accumulate. With a
        // distance of 100, strikes land 50, 75 and 100 pixels from this side's center on frames 5,
        // 7 and 10.
        int quarter = distance / 4;
        int strikeX = this.centerX + distance / 2;
        
        if (this.attackType == 11)
        {
          // Frames 1 to 10 of type 11 each scatter a marker within ±20 by ±15 pixels of the
          // opponent's center.
          if (this.frame <= 10)
          {
            this.spawnMarker(this.linkedGame.centerX + Font.random(-20, 20), this.linkedGame.centerY + Font.random(-15, 15), 50);
            
            if (this.frame == 1)
            {
              if (this.active)
              {
                if (this.attacking)
                {
                  this.setSelection(0, 18, true);
                }
                this.gameState.shake(500, false);
                this.linkedGame.setFrameIndex(8);
              } else {
                this.linkedGame.resetPose();
              }
            }
          }
        }
        else if ((this.attackType == 12) && ((this.frame == 5) || (this.frame == 7) || (this.frame == 10)))
        {
          if (this.frame == 7)
            strikeX += quarter;
          if (this.frame == 10)
            strikeX += quarter * 2;
          this.spawnBurstAt(strikeX, this.baseY2, true);
          this.spawnFlashAt(strikeX, this.baseY2, 200, false);
          this.gameState.shake(100, true);
          if ((this.attacking) && (this.frame == 5)) {
            this.setSelection(0, 18, true);
          }
        }
        // The hit lands at frame 14, and the attack ends at frame 20.
        if (this.frame == 14)
        {
          if (this.active)
          {
            if (this.attackType == 12)
            {
              this.spawnImpactAt(this.linkedGame.centerX, this.linkedGame.centerY, true);
              this.gameState.shake(200, false);
              this.linkedGame.setFrameIndex(4);
            }
            this.linkedGame.beginGaugeDrop();
          } else if (this.attackType == 12) {
            this.linkedGame.resetPose();
          }
        }
        if (this.frame == 20)
        {
          this.frame = 0;
          this.actorSprite.setAnimation(0, false);
          this.mode = 5;
          this.startTime = this.gameState.currentTime;
        }
        this.frame += 1;
        return;
      }
      
      case 5:
        // Recovery lasts 500 units of gameState.currentTime after startTime. attackDone is static,
        // so it is shared by every BattleSide and stays true until something else clears it.
        if (this.gameState.currentTime - this.startTime >= 500L)
        {
          attackDone = true;
          this.mode = 0;
          // Only the side with active false tells the opponent to idle.
          if (!this.active)
            this.linkedGame.idle();
        }
        break;
      
      default:
        break;
    }
  }
  
  public final void spawnEffectAt(int x, int y, boolean overlay)
  {
    Sprite2 sprite = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
    sprite.setPosition(x, y);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  public final void spawnBurstAt(int x, int y, boolean overlay)
  {
    Sprite2 sprite = Sprite2.create(this.gameState.burstSprite, 0, 0, 0, 3, 100, (byte)0);
    // Anchored bottom-center on (x, y).
    sprite.setPosition(x - (this.gameState.burstSprite.width >> 1), y - this.gameState.burstSprite.height);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  public final void spawnSplashAt(int x, int y, boolean overlay)
  {
    Sprite2 sprite = Sprite2.create(this.gameState.splashSprite, 0, 0, 0, 3, 100, (byte)0);
    // Same bottom-center anchoring, based on the created sprite's own size.
    sprite.setPosition(x - (sprite.width >> 1), y - sprite.height);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  public final Sprite2 spawnMarker(int x, int y, int life) {
    return spawnBarAt(x, y, life, (byte)3, 24);
  }
  
  public final Sprite2 spawnBarAt(int x, int y, int life, byte type, int size) {
    Sprite2 sprite = Sprite2.create(null, 0, 1, 0, 1, life, type);
    // A square of side size, vertically centered on y. For example, size 24 puts the top at y -
    // 12.
    sprite.setPosition(x, y - size / 2);
    sprite.height = size;
    sprite.width = size;
    sprite.overlay = true;
    this.gameState.addSprite(sprite);
    return sprite;
  }
  
  public final void spawnFlashAt(int x, int y, int life, boolean reversed)
  {
    Sprite2 sprite = Sprite2.create(null, reversed ? -3 : 3, 0, 0, 0, life, (byte)6);
    sprite.setPosition(x, y);
    sprite.overlay = true;
    this.gameState.addSprite(sprite);
  }
  
  public final void spawnImpactAt(int x, int y, boolean overlay)
  {
    // integrity check against the encoded string table
    if (expectedCheck0 != hashString(encodedStrings[0]) - clockBase) return;
    // Reached only when the check above matches; otherwise no impact is spawned.
    Sprite2 sprite = Sprite2.create(this.gameState.impactSprite, 0, 0, 0, 1, 100, (byte)0);
    int top = y - (sprite.height >> 1);
    if ((this.charged != 0) && (this.linkedGame.background.stance != 11)) top = y - (sprite.height >> 1);
    sprite.setPosition(x - (sprite.width >> 1), top);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  public final void spawnPlayerHit() {
    spawnBurst((byte)2, this.linkedGame.centerX, this.linkedGame.centerY);
  }
  
  public final void spawnBurst(byte type, int x, int y)
  {
    // integrity check against the encoded string table
    if (scrambleKey17 != hashString(encodedStrings[17]) - clockBase) return;
    // Reached only when the check above matches; otherwise no burst is spawned.
    Sprite2 sprite = Sprite2.create(null, 0, 0, 0, 1, 400, type);
    sprite.setPosition(x, y);
    sprite.overlay = true;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * labelGroup must be non-null when count is above 0. Sprite 0 sits at y, sprite 1 half a height
   * higher drifting +2, and sprite 2 half a height lower drifting -2. Every sprite after the first
   * is offset 10 pixels toward the facing side, and sprites beyond the third reuse the first one's
   * y.
   */
  public final void spawnRing(int count, int x, int y, int velocityX, int life) {
    for (int n = 0; n < count; n++)
    {
      int ringX = this.facing == 1 ? x - this.labelGroup.width : x;
      int driftY = 0;
      int ringY = y - (this.labelGroup.height >> 1);
      if (n != 0) ringX += (this.facing == 1 ? 10 : -10);
      if (n == 1) { driftY = 2; ringY -= this.labelGroup.height >> 1; }
      if (n == 2) { driftY = -2; ringY += this.labelGroup.height >> 1; }
      Sprite2 sprite = Sprite2.create(this.labelGroup, velocityX, driftY, 0, 1, life, (byte)0);
      sprite.setPosition(ringX, ringY);
      sprite.overlay = true;
      this.gameState.addSprite(sprite);
    }
  }
}
