/*
 * Plays one game on map 0 in name order, each test relying on what the one before left. The tests
 * cover the warrior's slash and stagger, its death and its return from its record once out of
 * view, the jumper, the caster, and a summon with no free actor slot. Actors are found by id
 * through actorIndexById or by kind through the active list. They are moved only inside
 * game-thread handoffs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The four kinds of Monster on map 0, one game for the class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterTest {
   /** The first active actor of class kind other than the player, or null. */
   static Entity ofKind(int kind) {
      // Walks the active list from activeHead through nextActor, stopping at the first negative
      // index.
      for(int i = Game.activeHead; i >= 0; i = Game.nextActor[i]) {
         if(Game.actors[i] != Game.player && EntityTypes.kinds[Game.actors[i].typeId] == kind) {
            return Game.actors[i];
         }
      }
      return null;
   }

   /** Keeps the warrior beside the player, past its alert range, facing it until it attacks; the view stays. */
   static void untilAttack(final Entity warrior) throws Exception {
      // Makes up to 100 tries of three frames each, so at most 300 frames. Each try puts the
      // warrior back 28 pixels (28 << 8 in fixed point) left of the player, facing right.
      for(int i = 0; i < 100 && warrior.behaviour != 3; ++i) {
         onGameThread(() -> {
            warrior.posX = Game.player.posX - (28 << 8);
            warrior.facing = 1;
         });
         frames(3);
      }
      assertEquals("it attacks", 3, warrior.behaviour);
   }

   @Test
   public void a_theWarriorAttacksThroughASlashThatHurtsThePlayer() throws Exception {
      start();
      toTitle();
      newGame();
      place(730, 1);
      final Entity warrior = actor(4);
      final int hp = Game.player.stats[0];
      untilAttack(warrior);
      waitFor("a slash", () -> ofKind(4) != null);
      assertTrue(warrior.animation >= 8 && warrior.animation <= 10);
      onGameThread(() -> Game.player.posX = ofKind(4).posX);
      waitFor("the slash's hit", () -> Game.player.stats[0] < hp);
      assertEquals("8 attack less 2 defence", hp - 6, Game.player.stats[0]);
   }

   @Test
   public void b_hitItStaggersKeepsItsHealthAndDiesOnlyWhenItIsSpent() throws Exception {
      final Entity warrior = actor(4);
      final int[] before = new int[1];
      // Health is read and the damage dealt in one handoff, so no tick can run between them.
      onGameThread(() -> {
         before[0] = warrior.stats[0];
         warrior.receiveDamage(10);
      });
      frames(1);
      assertEquals("staggers", 5, warrior.behaviour);
      frames(20);
      assertEquals("the health is kept across ticks", before[0] - 10, warrior.stats[0]);
      assertNotNull(actor(4));
      onGameThread(() -> warrior.receiveDamage(100));
      frames(1);
      assertEquals("dies", 4, warrior.behaviour);
      assertEquals(21, warrior.animation);
      waitFor("its removal", () -> actor(4) == null);
      // Expects the bit of value 2 in the third byte of actor 4's record in actorData to be set.
      assertEquals("not created again while in view", 2, EntityTypes.actorData[EntityTypes.actorOffsets[4] + 2] & 2);
   }

   @Test
   public void c_aKilledMonsterComesBackFromItsRecordOnceOutOfView() throws Exception {
      // At x 1500 the warrior's spot is out of view, so it is absent. Going back to 700 recreates
      // it from its record with 30 health, within 8 pixels of x 760.
      place(1500, 1);
      assertNull(actor(4));
      place(700, 1);
      Entity warrior = actor(4);
      assertNotNull(warrior);
      assertEquals(30, warrior.stats[0]);
      assertTrue(Math.abs((warrior.posX >> 8) - 760) < 8);
   }

   @Test
   public void d_theJumperRisesFallsAndHurtsOnContact() throws Exception {
      place(880, 1);
      final Entity jumper = actor(6);
      final int[] top = {352};
      // top holds the least height seen, in a one-element array because the lambda cannot assign a
      // local. Below 330 means at least 22 pixels above the ground at 352.
      waitFor("a rise", () -> (top[0] = Math.min(top[0], jumper.posY >> 8)) < 330);
      waitFor("the fall back to the ground", () -> (jumper.posY >> 8) == 352);
      final int hp = Game.player.stats[0];
      onGameThread(() -> Game.player.posX = jumper.posX);
      waitFor("its touch", () -> Game.player.stats[0] < hp);
   }

   @Test
   public void e_theCasterHoversAndCastsProjectilesThatHurtAndEnd() throws Exception {
      place(1150, 1);
      final Entity caster = actor(7);
      final int hp = Game.player.stats[0];
      waitFor("a cast", () -> caster.behaviour == 3);
      assertTrue("hovers above the player", (caster.posY >> 8) < 300);
      waitFor("a projectile", () -> ofKind(4) != null);
      waitFor("its hit", () -> Game.player.stats[0] < hp);
      waitFor("no projectile left", () -> ofKind(4) == null);
   }

   @Test
   public void f_aSummonWithNoFreeSlotSpawnsNothing() throws Exception {
      place(730, 1);
      final Entity warrior = actor(4);
      // Waits out any slash still running, so the check below sees only the new attack's.
      waitFor("a quiet moment", () -> warrior.behaviour != 3 && ofKind(4) == null);
      final java.util.Vector<Entity> fillers = new java.util.Vector<Entity>();
      onGameThread(() -> {
         // Takes free slots until freeHead goes negative, each through createActor on a fresh
         // Entity, so the warrior's slash finds no slot.
         while(Game.freeHead >= 0) {
            Game.actors[Game.freeHead] = new Entity();
            fillers.add(Game.createActor(-1, true));
         }
      });
      final int hp = Game.player.stats[0];
      untilAttack(warrior);
      waitFor("the attack's end", () -> warrior.behaviour != 3);
      assertNull(ofKind(4));
      assertEquals(hp, Game.player.stats[0]);
      onGameThread(() -> {
         for(Entity filler : fillers) {
            // Gives each filler's slot back through destroyActor.
            Game.destroyActor(filler.slot);
         }
      });
   }
}
