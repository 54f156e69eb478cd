/*
 * Moves one enemy across a tile map in pixel steps and draws it. steerTowards is called once per
 * tick and runs a small state machine held in state: walking, a mode entered on a map value of 4,
 * falling, waiting on a TimedState, and climbing back to a row boundary. At tile boundaries it
 * picks a direction toward a target point by trying canMove in preference orders; between
 * boundaries it calls tryMove to continue the current heading. All methods read and change the map
 * through the static GameCanvas world, which every Monster shares and which setWorld must set
 * before any other call. A map value of 5 can be picked up into carrying (the cell becomes 10) and
 * is put back when the monster enters state 3.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster
{
  /**
   * Map pixel coordinates, x at index 0 and y at index 1; tile column and row come from dividing
   * by world.tileWidth and world.tileHeight, and direction choices happen only when the coordinate
   * on the axis of motion is a multiple of those.
   */
  public short position[];
  /**
   * Direction code: 1 up, 2 left, 5 right, 6 down. steerTowards dispatches on it, and canMove
   * compares a requested direction with it to tell a turn from a continuation.
   */
  public int heading;
  /**
   * 0 walking, 1 entered on reaching a map value of 4, 2 falling, 3 held until target reaches
   * phase 2, 4 climbing to the next row boundary; every method branches on it.
   */
  public byte state;
  /**
   * Pixels per step when walking or climbing; falling steps by world.moveStep instead.
   */
  public byte speed;
  /**
   * Index into world.monsterFrames: 0-1 moving left, 2-3 moving right, 4-5 vertical, 6-7 in state
   * 1, 8 falling; each pair alternates through ((frame + 1) % 2) + base.
   */
  public byte frame;
  /**
   * Set when the monster takes a map value of 5; draw shows tile sprite 5 above the monster while
   * it is true.
   */
  public boolean carrying;
  /**
   * Assigned from world.findBlock when state 3 begins; state 3 polls its phase and reads its
   * position.
   */
  public TimedState target;
  /**
   * Shared by all monsters; every movement and drawing method dereferences it, so it must be set
   * first.
   */
  public static GameCanvas world;
  
  /**
   * The second parameter is not read.
   */
  public static final void setWorld(GameCanvas parent, int dummy)
  {
    world = parent;
  }
  
  /**
   * Starts walking (state 0) at speed 1 with frame 0 and nothing carried.
   */
  public Monster(short x, short y, int heading)
  {
    this.state = 0;
    this.speed = 1;
    this.frame = 0;
    this.carrying = false;
    this.target = null;
    this.position = new short[2];
    this.position[0] = x;
    this.position[1] = y;
    this.heading = heading;
  }
  
  public final void steerTowards(short targetX, short targetY)
  {
    int roll;
    
    if (this.state == 2)
    {
      /* Falling. */
      
      if ((this.position[1] % world.tileHeight) == 0)
      {
        // Already on a row boundary: a cell below with a value above 3 lets the fall continue by
        // moveStep; anything else lands the monster back in state 0.
        int tileX = this.position[0] / world.tileWidth;
        int tileY = (this.position[1] / world.tileHeight) + 1;
        
        if (world.map[tileX][tileY] > 3) this.position[1] += world.moveStep;
        else this.state = 0;
      }
      else
      {
        // Between rows: step down, then react to the cell just entered once a boundary is reached.
        // Boundaries are hit exactly only when moveStep divides tileHeight.
        this.position[1] += world.moveStep;
        
        if ((this.position[1] % world.tileHeight) == 0)
        {
          int tileX = this.position[0] / world.tileWidth;
          int tileY = this.position[1] / world.tileHeight;
          
          // The pickup runs first, so a taken item already reads as 10 in the checks below.
          if (world.map[tileX][tileY] == 5 && (this.carrying == false))
          {
            world.setCell((byte)10, tileX, tileY);
            this.carrying = true;
          }
          
          if (world.map[tileX][tileY] == 4)
          {
            this.frame = 6;
            this.state = 1;
          }
          else if (tileY == (world.mapRows - 1) ||
              world.map[tileX][tileY] == 100)
          {
            // The last row or a value of 100 ends the fall: findBlock supplies the object state 3
            // waits on, and the cell is written as 2 directly in map rather than through setCell.
            this.target = world.findBlock(tileX, tileY);
            world.map[tileX][tileY] = 2;
            
            /* Put a carried item down on the tile above. */
            if (this.carrying && (world.map[tileX][tileY - 1] != 5))
            {
              world.setCell((byte)5, tileX, tileY - 1);
              this.carrying = false;
            }
            
            this.state = 3;
          }
          else if (world.map[tileX][tileY + 1] <= 3)
          {
            // The last-row test above comes first, so tileY + 1 is a valid row here; a cell of 3
            // or less below stops the fall, facing down.
            this.heading = 6;
            this.state = 0;
          }
        }
      }
    }
    else if (this.state == 3)
    {
      // State 3 does nothing until target.phase is 2; the monster then takes an item from the cell
      // above the block if it carries none, and starts rising.
      if (this.target.phase == 2)
      {
        int blockX = this.target.position[0];
        int blockY = this.target.position[1];
        if ((this.carrying == false) && (world.map[blockX][blockY - 1] == 5))
        {
          world.setCell((byte)10, blockX, blockY - 1);
          this.carrying = true;
        }
        // The first step moves y off the boundary, so state 4 climbs a whole row: with y 48, speed
        // 1 and tileHeight 16, y goes 47, 46 … 32, then heading 1 and state 0.
        this.position[1] -= this.speed;
        // Alternates 4 and 5: frame 4 gives 5, frame 5 gives 4, and any other frame such as 8
        // gives (9 % 2) + 4 = 5.
        this.frame = (byte)(((this.frame + 1) % 2) + 4);
        this.state = 4;
      }
    }
    else if (this.state == 4)
    {
      /* Moving up until aligned with a tile row, then pick a new course. */
      if ((this.position[1] % world.tileHeight) == 0)
      {
        this.heading = 1;
        this.state = 0;
      }
      else
      {
        this.position[1] -= this.speed;
        this.frame = (byte)(((this.frame + 1) % 2) + 4);
      }
    }
    else {
      // Covers state 0 and state 1 (and any other value); in state 1, canMove and tryMove take
      // their own state-1 branches.
      switch (this.heading)
      {
        /* When aligned with the tile grid, choose the next direction;
         * otherwise keep moving. */
      case 1:
        /* Monster is moving up. */
        if ((this.position[1] % world.tileHeight) == 0) {
          // Heading up with the target level or below (dy >= 0): a target to one side makes that
          // side the first choice and down the last, while dx of 0 puts down first. With the
          // target above, an even roll tries up first and an odd roll with dx nonzero tries the
          // side toward it first. Example: at (32,48) with a target at (80,64), dx 48 and dy 16
          // give right first and down last.
          int dx = targetX - this.position[0];
          int dy = targetY - this.position[1];
          
          // Math.abs(Integer.MIN_VALUE) stays negative, but -2147483648 % 2 is 0, so the parity
          // test still works without roll being non-negative.
          roll = Math.abs(world.random.nextInt());
          if (dy >= 0)
          {
            if (dx > 0) {
              if ((roll % 2) == 0) {
                // Each chain lists directions in order of preference. && stops at the first
                // canMove that returns true, so later options are not tried, and the last call's
                // result is dropped. If every call fails, heading and position stay unchanged for
                // this tick. The two chains picked by roll parity hold the same directions in a
                // different order, giving a random tie-break.
                if (!canMove(5) && !canMove(1) && !canMove(2)) canMove(6);
              }
              else if (!canMove(5) && !canMove(2) && !canMove(1)) canMove(6);
            }
            else if (dx < 0) {
              if ((roll % 2) == 0) {
                if (!canMove(2) && !canMove(1) && !canMove(5)) canMove(6);
              }
              else if (!canMove(2) && !canMove(5) && !canMove(1)) canMove(6);
            }
            else {
              if ((roll % 2) == 0) {
                if (!canMove(6) && !canMove(5) && !canMove(2)) canMove(1);
              }
              else if (!canMove(6) && !canMove(1) && !canMove(2)) canMove(5);
            }
          }
          else if ((roll % 2) == 0)
          {
            if (dx > 0) {
              if (!canMove(1) && !canMove(5) && !canMove(2)) canMove(6);
            }
            else if (dx < 0) {
              if (!canMove(1) && !canMove(2) && !canMove(5)) canMove(6);
            }
            else if (!canMove(1) && !canMove(5) && !canMove(2)) canMove(6);
          }
          else
          {
            if (dx > 0) {
              if (!canMove(5) && !canMove(1) && !canMove(2)) canMove(6);
            }
            else if (dx < 0) {
              if (!canMove(2) && !canMove(1) && !canMove(5)) canMove(6);
            }
            else if (!canMove(1) && !canMove(6) && !canMove(2)) canMove(5);
          }
        }
        else
        {
          // Between row boundaries keep climbing; in state 1, tryMove(1) returns false and nothing
          // moves.
          tryMove(1);
        }
        break;
      case 2:
        /* Monster is moving left. */
        if ((this.position[0] % world.tileWidth) == 0)
        {
          // Same scheme as heading up with the axes swapped: with the target level or to the
          // right, the vertical side toward it comes first and the reversal to the right comes
          // last, or first when dy is 0; with the target to the left, an even roll continues left
          // first.
          int dx = targetX - this.position[0];
          int dy = targetY - this.position[1];
          
          roll = Math.abs(world.random.nextInt());
          if (dx >= 0)
          {
            if (dy > 0) {
              if ((roll % 2) == 0) {
                if (!canMove(6) && !canMove(2) && !canMove(1)) canMove(5);
              }
              else if (!canMove(6) && !canMove(1) && !canMove(2)) canMove(5);
            }
            else if (dy < 0) {
              if ((roll % 2) == 0) {
                if (!canMove(1) && !canMove(2) && !canMove(6)) canMove(5);
              }
              else if (!canMove(1) && !canMove(6) && !canMove(2)) canMove(5);
            }
            else {
              if ((roll % 2) == 0) {
                if (!canMove(5) && !canMove(2) && !canMove(1)) canMove(6);
              }
              else if (!canMove(5) && !canMove(6) && !canMove(1)) canMove(2);
            }
          }
          else if ((roll % 2) == 0)
          {
            if (dy > 0) {
              if (!canMove(2) && !canMove(6) && !canMove(1)) canMove(5);
            }
            else if (dy < 0) {
              if (!canMove(2) && !canMove(1) && !canMove(6)) canMove(5);
            }
            else if (!canMove(2) && !canMove(6) && !canMove(1)) canMove(5);
          }
          else
          {
            if (dy > 0) {
              if (!canMove(6) && !canMove(2) && !canMove(1)) canMove(5);
            }
            else if (dy < 0) {
              if (!canMove(1) && !canMove(2) && !canMove(6)) canMove(5);
            }
            else if (!canMove(2) && !canMove(1) && !canMove(6)) canMove(5);
          }
        }
        else
        {
          // Between column boundaries keep moving left.
          tryMove(2);
        }
        break;
      case 5:
        /* The monster is moving right. */
        if ((this.position[0] % world.tileWidth) == 0)
        {
          // Mirror of the left case: with the target level or to the left, the vertical side
          // toward it comes first and the turn to the left comes last (first when dy is 0); with
          // the target to the right, an even roll continues right first.
          int dx = targetX - this.position[0];
          int dy = targetY - this.position[1];
          
          roll = Math.abs(world.random.nextInt());
          if (dx <= 0)
          {
            if (dy > 0) {
              if ((roll % 2) == 0) {
                if (!canMove(6) && !canMove(5) && !canMove(1)) canMove(2);
              }
              else if (!canMove(6) && !canMove(1) && !canMove(5)) canMove(2);
            }
            else if (dy < 0) {
              if ((roll % 2) == 0) {
                if (!canMove(1) && !canMove(5) && !canMove(6)) canMove(2);
              }
              else if (!canMove(1) && !canMove(6) && !canMove(5)) canMove(2);
            }
            else {
              if ((roll % 2) == 0) {
                if (!canMove(2) && !canMove(5) && !canMove(1)) canMove(6);
              }
              else if (!canMove(2) && !canMove(6) && !canMove(1)) canMove(5);
            }
          }
          else if ((roll % 2) == 0)
          {
            if (dy > 0) {
              if (!canMove(5) && !canMove(6) && !canMove(1)) canMove(2);
            }
            else if (dy < 0) {
              if (!canMove(5) && !canMove(1) && !canMove(6)) canMove(2);
            }
            else if (!canMove(5) && !canMove(6) && !canMove(1)) canMove(2);
          }
          else
          {
            if (dy > 0) {
              if (!canMove(6) && !canMove(5) && !canMove(1)) canMove(2);
            }
            else if (dy < 0) {
              if (!canMove(1) && !canMove(5) && !canMove(6)) canMove(2);
            }
            else if (!canMove(5) && !canMove(1) && !canMove(6)) canMove(2);
          }
        }
        else
        {
          // Between column boundaries keep moving right.
          tryMove(5);
        }
        break;
      case 6:
        /* The monster is moving down. */
        if ((this.position[1] % world.tileHeight) == 0)
        {
          // Mirror of the up case: with the target level or above, a target to one side makes that
          // side first and up last, while dx of 0 puts up first; with the target below, an even
          // roll continues down first.
          int dx = targetX - this.position[0];
          int dy = targetY - this.position[1];
          
          roll = Math.abs(world.random.nextInt());
          if (dy <= 0)
          {
            if (dx > 0) {
              if ((roll % 2) == 0) {
                if (!canMove(5) && !canMove(6) && !canMove(2)) canMove(1);
              }
              else if (!canMove(5) && !canMove(2) && !canMove(6)) canMove(1);
            }
            else if (dx < 0) {
              if ((roll % 2) == 0) {
                if (!canMove(2) && !canMove(6) && !canMove(5)) canMove(1);
              }
              else if (!canMove(2) && !canMove(5) && !canMove(6)) canMove(1);
            }
            else {
              if ((roll % 2) == 0) {
                if (!canMove(1) && !canMove(5) && !canMove(2)) canMove(6);
              }
              else if (!canMove(1) && !canMove(6) && !canMove(2)) canMove(5);
            }
          }
          else if ((roll % 2) == 0)
          {
            if (dx > 0) {
              if (!canMove(6) && !canMove(5) && !canMove(2)) canMove(1);
            }
            else if (dx < 0) {
              if (!canMove(6) && !canMove(2) && !canMove(5)) canMove(1);
            }
            else if (!canMove(6) && !canMove(5) && !canMove(2)) canMove(1);
          }
          else
          {
            if (dx > 0) {
              if (!canMove(5) && !canMove(6) && !canMove(2)) canMove(1);
            }
            else if (dx < 0) {
              if (!canMove(2) && !canMove(6) && !canMove(5)) canMove(1);
            }
            else if (!canMove(6) && !canMove(1) && !canMove(2)) canMove(5);
          }
        }
        else
        {
          // Between row boundaries keep moving down.
          tryMove(6);
        }
        break;
      }
    }
  }
  
  /* Continues a move in the given direction; returns false for an
   * unhandled direction. */
  
  public final boolean tryMove(int dir)
  {
    // In state 1 only directions 2, 5 and 6 are handled, using frames 6-7; direction 1 falls
    // through to return false.
    if (this.state == 1)
    {
      switch (dir)
      {
      case 2:
        this.frame = (byte)(((this.frame + 1) % 2) + 6);
        this.position[0] -= this.speed;
        
        // At a column boundary, after any pickup, the cell below decides unless the current cell
        // is 4: isSolid starts a fall; a value below 3 returns to state 0 with frame 0 or 2 chosen
        // by heading (other headings keep the frame); exactly 3 returns to state 0 with frame 4;
        // any other value stays in state 1.
        if ((this.position[0] % world.tileWidth) == 0)
        {
          int tileX = this.position[0] / world.tileWidth;
          int tileY = this.position[1] / world.tileHeight;
          
          if ((world.map[tileX][tileY] == 5) && (this.carrying == false))
          {
            world.setCell((byte)10, tileX, tileY);
            this.carrying = true;
          }
          
          if (world.map[tileX][tileY] != 4)
          {
            /* Check the tile below the new position. */
            byte cell = world.map[tileX][tileY + 1];
            if (world.isSolid(cell))
            {
              this.frame = 8;
              this.state = 2;
            }
            else if (cell < 3)
            {
              switch (this.heading)
              {
              case 2: this.frame = 0; break;
              case 5: this.frame = 2; break;
              }
              
              this.state = 0;
            }
            else if (cell == 3)
            {
              this.frame = 4;
              this.state = 0;
            }
          }
        }
        
        return(true);
        
      case 5:
        // Mirror of case 2, moving right.
        this.frame = (byte)(((this.frame + 1) % 2) + 6);
        this.position[0] += this.speed;
        
        if ((this.position[0] % world.tileWidth) == 0)
        {
          int tileX = this.position[0] / world.tileWidth;
          int tileY = this.position[1] / world.tileHeight;
          
          if ((world.map[tileX][tileY] == 5) && (this.carrying == false))
          {
            world.setCell((byte)10, tileX, tileY);
            this.carrying = true;
          }
          
          if (world.map[tileX][tileY] != 4)
          {
            byte cell = world.map[tileX][tileY + 1];
            if (world.isSolid(cell))
            {
              this.frame = 8;
              this.state = 2;
            }
            else if (cell < 3)
            {
              switch (this.heading)
              {
              case 2: this.frame = 0; break;
              case 5: this.frame = 2; break;
              }
              
              this.state = 0;
            }
            else if (cell == 3)
            {
              this.frame = 4;
              this.state = 0;
            }
          }
        }
        
        return(true);
        
      case 6:
        // No walking step here: the monster either begins falling, already moved moveStep off the
        // boundary so state 2 takes its between-rows branch, or leaves state 1 in place.
        int tileX = this.position[0] / world.tileWidth;
        int tileY = (this.position[1] / world.tileHeight) + 1;
        
        if (world.isSolid(world.map[tileX][tileY]))
        {
          this.position[1] += world.moveStep;
          this.frame = 8;
          this.state = 2;
        }
        else
        {
          switch (this.heading)
          {
          case 2: this.frame = 0; break;
          case 5: this.frame = 2; break;
          }
          
          this.state = 0;
        }
        
        return(true);
      }
    }
    else
    {
      switch (dir)
      {
      case 1:
        {
          /* up */
          this.position[1] -= this.speed;
          // The frame changes only at offsets 3 and 7, so the animation steps twice per tile
          // rather than on every pixel.
          int offset = this.position[1] % world.tileWidth;
          
          if ((offset == 3) || (offset == 7))
          {
            this.frame = (byte)(((this.frame + 1) % 2) + 4);
          }
        }
        
        return(true);
        
      case 2:
        /* left */
        this.position[0] -= this.speed;
        
        // offset is declared here but stays in scope for cases 5 and 6, which assign it before
        // reading; moving this declaration out of case 2 breaks them.
        int offset = this.position[0] % world.tileWidth;
        if ((offset == 3) || (offset == 7))
        {
          this.frame = (byte)((this.frame + 1) % 2);
        }
        
        // On reaching a column boundary, after any pickup: a current cell of 4 enters state 1, and
        // otherwise isSolid on the cell below starts a fall.
        if (offset == 0)
        {
          int tileX = this.position[0] / world.tileWidth;
          int tileY = this.position[1] / world.tileHeight;
          
          if ((world.map[tileX][tileY] == 5) && (this.carrying == false))
          {
            world.setCell((byte)10, tileX, tileY);
            this.carrying = true;
          }
          
          if (world.map[tileX][tileY] == 4)
          {
            this.frame = 6;
            this.state = 1;
            
          }
          else if (world.isSolid(world.map[tileX][tileY + 1]))
          {
            this.frame = 8;
            this.state = 2;
          }
        }
        
        return(true);
        
      case 5:
        /* right */
        this.position[0] += this.speed;
        offset = this.position[0] % world.tileWidth;
        
        // Right and down toggle the frame at offsets 5 and 9 instead of 3 and 7.
        if ((offset == 5) || (offset == 9))
        {
          this.frame = (byte)(((this.frame + 1) % 2) + 2);
        }
        
        if (offset == 0)
        {
          int tileX = this.position[0] / world.tileWidth;
          int tileY = this.position[1] / world.tileHeight;
          
          if ((world.map[tileX][tileY] == 5) && (this.carrying == false))
          {
            world.setCell((byte)10, tileX, tileY);
            this.carrying = true;
          }
          
          if (world.map[tileX][tileY] == 4)
          {
            this.frame = 6;
            this.state = 1;
          }
          else if (world.isSolid(world.map[tileX][tileY + 1]))
          {
            this.frame = 8;
            this.state = 2;
          }
        }
        
        return(true);
        
      case 6:
        /* down */
        this.position[1] += this.speed;
        offset = this.position[1] % world.tileWidth;
        
        if ((offset == 5) || (offset == 9))
        {
          this.frame = (byte)(((this.frame + 1) % 2) + 4);
        }
        
        // Unlike the horizontal cases, this tests the cell just entered, not the one below it, and
        // it does no pickup.
        if (offset == 0)
        {
          int tileX = this.position[0] / world.tileWidth;
          int tileY = this.position[1] / world.tileHeight;
          
          if (world.map[tileX][tileY] == 4)
          {
            this.frame = 6;
            this.state = 1;
          }
          else if (world.isSolid(world.map[tileX][tileY]))
          {
            this.frame = 8;
            this.state = 2;
          }
        }
        
        return(true);
      }
    }
    
    // Reached for direction 1 in state 1 and for any code other than 1, 2, 5 or 6.
    return(false);
  }
  
  /* Starts a move in the given direction if the map allows it; returns
   * true when the move was taken. */
  
  public final boolean canMove(int dir)
  {
    // State 1 allows up only into a cell of exactly 3, which also ends state 1, and sideways into
    // any cell of 3 or more.
    if (this.state == 1)
    {
      switch (dir)
      {
      case 1:
        /* up */
        int tileY = this.position[1] - this.speed;
        if (tileY >= 0)
        {
          tileY = tileY / world.tileHeight;
          int tileX = this.position[0] / world.tileWidth;
          
          if (world.map[tileX][tileY] == 3)
          {
            this.heading = 1;
            this.state = 0;
            this.frame = (byte)(((this.frame + 1) % 2) + 4);
            this.position[1] -= this.speed;
            return(true);
          }
        }
        
        break;
        
      case 2:
        /* left */
        int tileX = (this.position[0] / world.tileWidth) - 1;
        if (tileX >= 0)
        {
          tileY = this.position[1] / world.tileHeight;
          if (world.map[tileX][tileY] >= 3)
          {
            this.frame = (byte)(((this.frame + 1) % 2) + 6);
            this.position[0] -= this.speed;
            this.heading = 2;
            return(true);
          }
        }
        
        break;
        
      case 5:
        /* right */
        tileX = (this.position[0] / world.tileWidth) + 1;
        if (tileX < world.mapCols)
        {
          tileY = this.position[1] / world.tileHeight;
          if (world.map[tileX][tileY] >= 3)
          {
            // Moving right in state 1 is also refused when the cell under the right neighbour is
            // 100.
            if (world.map[tileX][tileY + 1] != 100)
            {
              this.frame = (byte)(((this.frame + 1) % 2) + 6);
              this.position[0] += this.speed;
              this.heading = 5;
              return(true);
            }
          }
        }
        
        break;
        
      case 6:
        /* down */
        tileX = this.position[0] / world.tileWidth;
        tileY = (this.position[1] / world.tileHeight) + 1;
        if (world.isSolid(world.map[tileX][tileY]))
        {
          this.position[1] += world.moveStep;
          this.frame = 8;
          this.state = 2;
        }
        else
        {
          switch (this.heading)
          {
          case 2: this.frame = 0; break;
          case 5: this.frame = 2; break;
          }
          
          this.state = 0;
        }
        
        return(true);
      }
    }
    else
    {
      // A requested direction that differs from heading is a turn and uses stricter checks than a
      // continuation.
      if (dir != this.heading)
      {
        /* Turning to a new direction. */
        
        switch (dir)
        {
        case 1:
          /* up */
          int tileY = this.position[1] - this.speed;
          if (tileY >= 0)
          {
            tileY = tileY / world.tileHeight;
            int tileX = this.position[0] / world.tileWidth;
            
            if ((world.map[tileX][tileY] == 3) && (world.map[tileX][tileY + 1] == 3))
            {
              this.heading = 1;
              this.frame = (byte)(((this.frame + 1) % 2) + 4);
              this.position[1] -= this.speed;
              return(true);
            }
          }
          
          break;
          
        case 2:
          /* left */
          int tileX = this.position[0] / world.tileWidth;
          // Column 0 cannot turn left, which keeps tileX - 1 in range.
          if (tileX <= 0) break;
          
          tileY = this.position[1] / world.tileHeight;
          byte cell = world.map[tileX][tileY];
          byte cellBelow = world.map[tileX][tileY + 1];
          
          tileX--;
          byte nextCell = world.map[tileX][tileY];
          byte nextCellBelow = world.map[tileX][tileY + 1];
          
          // If the current cell and the one below are both 3, the left cell must be 3 or 4, or
          // above 4 with a cell under it that is below 3, 100 or 7; from any other cell, a left
          // cell of 3 or more is enough.
          if ((cell == 3) && (cellBelow == 3))
          {
            if ((nextCell == 3) || (nextCell == 4) ||
                ((nextCell > 4) &&
                !((nextCellBelow >= 3) && (nextCellBelow != 100) && (nextCellBelow != 7))))
            {
              this.heading = 2;
              this.frame = (byte)((this.frame + 1) % 2);
              this.position[0] -= this.speed;
              return(true);
            }
          }
          else if (nextCell >= 3)
          {
            this.heading = 2;
            this.frame = (byte)((this.frame + 1) % 2);
            this.position[0] -= this.speed;
            return(true);
          }
          
          break;
          
        case 5:
          /* right */
          tileX = this.position[0] / world.tileWidth;
          // Stopping at mapCols - 1 keeps tileX + 1 in range.
          if (tileX >= (world.mapCols - 1)) break;
          
          tileY = this.position[1] / world.tileHeight;
          cell = world.map[tileX][tileY];
          cellBelow = world.map[tileX][tileY + 1];
          
          tileX++;
          nextCell = world.map[tileX][tileY];
          nextCellBelow = world.map[tileX][tileY + 1];
          
          if ((cell == 3) && (cellBelow == 3))
          {
            if ((nextCell == 3) || (nextCell == 4) ||
                ((nextCell > 4) &&
                !((nextCellBelow >= 3) && (nextCellBelow != 100) && (nextCellBelow != 7))))
            {
              this.heading = 5;
              this.frame = (byte)(((this.frame + 1) % 2) + 2);
              this.position[0] += this.speed;
              return(true);
            }
          }
          else if (nextCell >= 3)
          {
            this.heading = 5;
            this.frame = (byte)(((this.frame + 1) % 2) + 2);
            this.position[0] += this.speed;
            return(true);
          }
          
          break;
          
        case 6:
          /* down */
          tileY = this.position[1] / world.tileHeight;
          // Stopping at the last row keeps tileY + 1 in range.
          if (tileY >= (world.mapRows - 1)) break;
          
          tileX = this.position[0] / world.tileWidth;
          // Turning down needs a 3 below, or a current cell of 3 with any value above 3 below.
          if ((world.map[tileX][tileY + 1] == 3) ||
              ((world.map[tileX][tileY] == 3) &&
              (world.map[tileX][tileY + 1] > 3)))
          {
            this.heading = 6;
            this.frame = (byte)(((this.frame + 1) % 2) + 4);
            this.position[1] += this.speed;
            return(true);
          }
          
          break;
        }
      }
      else
      {
        /* Continuing in the current heading. */
        
        switch (dir)
        {
        case 1:
          /* up */
          int tileY = (this.position[1] / world.tileHeight) - 1;
          if (tileY >= 0)
          {
            int tileX = this.position[0] / world.tileWidth;
            if (world.map[tileX][tileY] == 3)
            {
              this.frame = (byte)(((this.frame + 1) % 2) + 4);
              this.position[1] -= this.speed;
              return(true);
            }
          }
          
          break;
          
        case 2:
          /* left */
          int tileX = (this.position[0] / world.tileWidth) - 1;
          if (tileX >= 0)
          {
            tileY = this.position[1] / world.tileHeight;
            if (world.map[tileX][tileY] >= 3)
            {
              this.frame = (byte)((this.frame + 1) % 2);
              this.position[0] -= this.speed;
              return(true);
            }
          }
          
          break;
          
        case 5:
          /* right */
          tileX = (this.position[0] / world.tileWidth) + 1;
          if (tileX < world.mapCols)
          {
            tileY = this.position[1] / world.tileHeight;
            if (world.map[tileX][tileY] >= 3)
            {
              this.frame = (byte)(((this.frame + 1) % 2) + 2);
              this.position[0] += this.speed;
              return(true);
            }
          }
          
          break;
          
        case 6:
          /* down */
          tileY = (this.position[1] / world.tileHeight) + 1;
          if (tileY < world.mapRows)
          {
            tileX = this.position[0] / world.tileWidth;
            if (world.map[tileX][tileY] >= 3)
            {
              this.frame = (byte)(((this.frame + 1) % 2) + 4);
              this.position[1] += this.speed;
              return(true);
            }
          }
          
          break;
        }
      }
    }
    
    // A false result always means heading, state, frame and position were left unchanged.
    return(false);
  }
  
  /**
   * The boxes count as overlapping only when both distances are under a tile size minus 2: with
   * tileWidth 16, an x gap of 13 collides and 14 does not.
   */
  public final boolean collidesWithPlayer()
  {
    /* Bounding box overlap test with a 2 px margin on every side. */
    
    if ((this.position[1] < ((world.playerPos[1] + world.tileHeight) - 2)) &&
      ((this.position[1] + world.tileHeight) > (world.playerPos[1] + 2)) &&
      (this.position[0] < ((world.playerPos[0] + world.tileWidth) - 2)) &&
        ((this.position[0] + world.tileWidth) > (world.playerPos[0] + 2)))
    {
      return(true);
    }
    else return(false);
  }
  
  public final void draw(Graphics g)
  {
    // Map pixel coordinates become screen coordinates by adding the map and view offsets. frame
    // must be a valid index into monsterFrames; this class only sets values 0 to 8.
    int spriteX = this.position[0] + world.mapX + world.viewX;
    int spriteY = this.position[1] + world.mapY + world.panelHeight;
    
    world.monsterFrames[this.frame].draw(g, spriteX, spriteY);
    
    /* A carried item is drawn one tile above the monster. */
    if (this.carrying)
    {
      world.tileSprites[5].draw(g, spriteX, spriteY - world.tileHeight);
    }
  }
}
