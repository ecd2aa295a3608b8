/*
 * Animates one piece on a Match3Game board whose cells are numbered eight to a row. State 0 rests
 * on cell; states 1 to 3 fall with growing speed; states 5 to 8 slide one cell left, right, up or
 * down; and state 4 plays a 600 ms clearing effect. paint computes the position for the current
 * state and, on reaching targetCell, clamps there and sets finished. The next advance then moves
 * the piece onto targetCell and returns it to state 0. Sprites and per-cell marks come from the
 * owner, which setOwner must supply first.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteItem {
   public boolean active;
   public int phase;
   public int state;
   public int elapsed;
   public int cell;
   public int targetCell;
   /**
    * Time since selection, or -1 when not selected; paintIcon draws only when it is 0 or more.
    */
   public int selectedTime = -1;
   private boolean finished;
   private Match3Game owner;

   public void reset() {
      this.active = false;
      this.phase = 0;
      this.state = 0;
      this.elapsed = 0;
      this.cell = 0;
      this.targetCell = 0;
      this.selectedTime = -1;
      this.finished = false;
   }

   public void paint(Graphics graphics) {
      if(!this.active) {
         return;
      }

      int x;
      int y;
      switch(this.state) {
      case 1:
         x = Match3Game.cellX(this.targetCell);
         // The start height comes from cell as (cell*2+1)*28, raised by 140*(x-boardX)/224 so that
         // pieces further right start higher. It then drops by elapsed squared over 4500, so an
         // elapsed of 1500 gives 500.
         y = (this.cell * 2 + 1) * 28 - 140 * (x - Match3Game.boardX) / 224 + this.elapsed * this.elapsed / 4500;
         // Reaching the target row clamps y and marks finished; the state change itself waits for
         // advance.
         if(y >= Match3Game.cellY(this.targetCell)) {
            y = Match3Game.cellY(this.targetCell);
            this.finished = true;
         }
         break;
      case 2:
         x = Match3Game.cellX(this.targetCell);
         y = Match3Game.cellY(this.cell) + this.elapsed * this.elapsed / 4500;
         if(y >= Match3Game.cellY(this.targetCell)) {
            y = Match3Game.cellY(this.targetCell);
            this.finished = true;
         }
         break;
      case 3:
         x = Match3Game.cellX(this.targetCell);
         y = (this.cell * 2 + 1) * 28 + this.elapsed * this.elapsed / 4500;
         if(y >= Match3Game.cellY(this.targetCell)) {
            y = Match3Game.cellY(this.targetCell);
            this.finished = true;
         }
         break;
      case 5:
         y = Match3Game.cellY(this.cell);
         // Slides one pixel per 10 of elapsed, so 280 gives 28; x is clamped at the target cell.
         x = Match3Game.cellX(this.cell) - this.elapsed / 10;
         if(x <= Match3Game.cellX(this.targetCell)) {
            x = Match3Game.cellX(this.targetCell);
            this.finished = true;
         }
         break;
      case 6:
         y = Match3Game.cellY(this.cell);
         x = Match3Game.cellX(this.cell) + this.elapsed / 10;
         if(x >= Match3Game.cellX(this.targetCell)) {
            x = Match3Game.cellX(this.targetCell);
            this.finished = true;
         }
         break;
      case 7:
         x = Match3Game.cellX(this.cell);
         y = Match3Game.cellY(this.cell) - this.elapsed / 10;
         if(y <= Match3Game.cellY(this.targetCell)) {
            y = Match3Game.cellY(this.targetCell);
            this.finished = true;
         }
         break;
      case 8:
         x = Match3Game.cellX(this.cell);
         y = Match3Game.cellY(this.cell) + this.elapsed / 10;
         if(y >= Match3Game.cellY(this.targetCell)) {
            y = Match3Game.cellY(this.targetCell);
            this.finished = true;
         }
         break;
      default:
         x = Match3Game.cellX(this.cell);
         y = Match3Game.cellY(this.cell);
         break;
      }

      x += 0;
      y += 0;
      if(this.state != 4) {
         // Phases 0 to 5 use sprites 0 to 5, and higher phases use sprites from 13 on; for
         // example, phase 7 uses sprite 14.
         if(this.phase < 6) {
            this.owner.sprites[0 + this.phase].paint(graphics, x, y);
         } else {
            this.owner.sprites[13 + this.phase - 6].paint(graphics, x, y);
         }
      } else {
         // Clearing draws sprite 6 over a cell already marked 2 and sprite 19 otherwise, passing
         // elapsed to drawFrame.
         this.owner.sprites[this.owner.cellStates[this.cell] == 2 ? 6 : 19].drawFrame(graphics, x, y, this.elapsed);
      }
   }

   public void paintIcon(Graphics graphics) {
      if(this.selectedTime >= 0) {
         Sprite icon = this.owner.sprites[11];
         int x = Match3Game.cellX(this.cell);
         icon.paint(graphics, x, Match3Game.cellY(this.cell));
      }

   }

   public void advance(int delta) {
      if(this.active) {
         this.elapsed += delta;
         if(this.selectedTime >= 0) {
            this.selectedTime += delta;
         }

         // After 600 the clear ends: a cell marked 1 by startClearing becomes 2, and the piece is
         // deactivated.
         if(this.state == 4) {
            if(this.elapsed >= 600) {
               if(this.owner.cellStates[this.cell] == 1) {
                  this.owner.cellStates[this.cell] = 2;
               }

               this.active = false;
            }
         }

         // finished is set only inside paint, so a move completes on the first advance after a
         // paint has reached the target.
         if(this.finished) {
            this.finished = false;
            this.elapsed = 0;
            this.state = 0;
            this.cell = this.targetCell;
            this.selectedTime = -1;
         }

      }
   }

   public void startMove(int move) {
      this.elapsed = 0;
      this.state = 5 + move;
      // Targets are 0 left (-1), 1 right (+1), 2 up (-8) and 3 down (+8), matching states 5 to 8.
      switch(move) {
      case 0:
         this.targetCell = this.cell - 1;
         return;
      case 1:
         this.targetCell = this.cell + 1;
         return;
      case 2:
         this.targetCell = this.cell - 8;
         return;
      case 3:
         this.targetCell = this.cell + 8;
         return;
      default:
      }
   }

   public void startClearing(boolean mark) {
      this.elapsed = 0;
      this.selectedTime = -1;
      this.state = 4;
      // Marking only raises an unmarked cell from 0 to 1; the step to 2 happens when the clear
      // completes in advance.
      if(mark && this.owner.cellStates[this.cell] == 0) {
         this.owner.cellStates[this.cell] = 1;
      }

   }

   public void setOwner(Match3Game owner) {
      this.owner = owner;
   }
}
