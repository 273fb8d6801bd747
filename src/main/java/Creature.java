public final class Creature {
   byte kind;
   short defense;
   int speed;
   int timer;
   short attack;
   short level;
   short agility;
   short luck;
   byte flags;
   static short baseHealth = 250;
   Actor battle;
   static short baseAttack = 200;
   short turn;
   byte tier;

   // Level, agility and luck grow with the wave; what is left of the budget is split randomly.
   final void setup(int enemyType, int power, int wave) {
      short[] stats = DataLoader.enemyTrData[enemyType];
      this.kind = (byte)stats[0];
      this.tier = (byte)stats[1];
      this.agility = stats[2];
      this.level = stats[3];
      this.luck = stats[4];
      this.flags = (byte)stats[5];
      int grownLevel = this.level;
      int step = 3;

      for(int i = 1; i < wave; ++i) {
         grownLevel += step;
         ++step;
      }

      this.level = (short)grownLevel;
      int grownAgility = this.agility;
      step = 2;

      for(int i = 1; i < wave; ++i) {
         grownAgility += step;
         step += 2;
      }

      this.agility = (short)grownAgility;
      // Luck gains 2 per wave after the first.
      this.luck = (short)(this.luck + (wave - 1 << 1));
      // The budget left after level, agility and luck can go negative for a small power, which
      // makes all three derived stats negative.
      int budget = power - this.level * 30 - this.agility * 5 - this.luck * 20;
      int attackShare = RenderQueue.randomBetween(27, 32);
      int speedShare = RenderQueue.randomBetween(25, 35);
      // Defense takes what the two random shares leave, between 33 and 48; for example attack 30
      // and speed 30 give defense 40.
      int defenseShare = 100 - attackShare - speedShare;
      this.speed = budget * speedShare / 5;
      this.defense = (short)(budget * defenseShare / 25);
      this.attack = (short)(budget * attackShare / 40);
      this.turn = 0;
      this.battle = new Actor(this.tier);
      // The timer starts at full speed; isDead treats zero or below as dead.
      this.timer = this.speed;
   }

   // A placed hero fights with its Squad: its attack type picks its targets, its sprite id is its
   // tier, its attack is its power, its power rating (attackBonus, the hero record's last field)
   // its health and its speed the action gain. It hits but for the target's dodge, as a tower
   // never misses; it has no armour, dodge or crit.
   final void setup(Squad hero) {
      this.kind = hero.attackType;
      this.tier = (byte)hero.hp;
      this.defense = hero.attackPower();
      this.speed = hero.attackBonus;
      this.luck = hero.speed;
      this.agility = 100;
      this.battle = new Actor(hero.hp);
      this.timer = this.speed;
   }

   final boolean isDead() {
      return this.timer <= 0;
   }

   final void respawn() {
      // Zeroing the timer makes isDead true at once.
      this.timer = 0;
      this.battle.setAmplitude(RenderQueue.randomBetween(8, 12), RenderQueue.randomBetween(16, 20) * (RenderQueue.randomUpTo(10) < 5 ? -1 : 1));
      this.battle.nextState = -6;
      this.battle.state = -6;
      this.battle.step = 0;
   }
}
