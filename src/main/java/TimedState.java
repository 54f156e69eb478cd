/**
 * Moves through four phases timed against game.animTime. Each update call compares elapsed time
 * with phaseStart and advances at most one phase; phase 3 is final. setGame must run before
 * construction because the constructor reads game.animTime. transitioned is cleared on every phase
 * change but never set true here.
 */
public final class TimedState {

   public static GameCanvas game;

   public static final void setGame(GameCanvas game) {
      TimedState.game = game;
   }

   // phases:
   // 0 - lasts 200ms
   // 1 - lasts 3000ms
   // 2 - lasts 200ms
   // 3 - final
   public byte phase;
   public boolean transitioned = false;
   public int[] position = new int[2];
   public long phaseStart = 0;

   public TimedState(int x, int y) {
      position[0] = x;
      position[1] = y;
      phaseStart = game.animTime;
      phase = 0;
   }

   public final void update() {
      switch (phase) {
      case 0:
         if ( game.animTime - phaseStart >= 200 ) {
            phase = 1;
            transitioned = false;
            phaseStart = game.animTime;
         }
         break;
      case 1:
         if ( game.animTime - phaseStart >= 3000 ) {
            phase = 2;
            transitioned = false;
            phaseStart = game.animTime;
         }
         break;
      case 2:
         if ( game.animTime - phaseStart >= 200 ) {
            phase = 3;
            transitioned = false;
         }
         break;
      default:
         break;
      }
   }

}
