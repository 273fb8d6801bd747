public final class Creature {
   byte attackType;
   short power;
   int maxHealth;
   int health;
   short armour;
   short dodge;
   short accuracy;
   short agility;
   byte critChance;
   static short critPercent = 250;
   Actor actor;
   static short turnThreshold = 200;
   short turn;
   byte spriteId;

   // Dodge, accuracy and agility grow with the wave; what is left of the budget is split randomly.
   final void setup(int enemyType, int statBudget, int wave) {
      short[] stats = DataLoader.enemyTrData[enemyType];
      this.attackType = (byte)stats[0];
      this.spriteId = (byte)stats[1];
      this.accuracy = stats[2];
      this.dodge = stats[3];
      this.agility = stats[4];
      this.critChance = (byte)stats[5];
      int grownDodge = this.dodge;
      int step = 3;

      for(int i = 1; i < wave; ++i) {
         grownDodge += step;
         ++step;
      }

      this.dodge = (short)grownDodge;
      int grownAccuracy = this.accuracy;
      step = 2;

      for(int i = 1; i < wave; ++i) {
         grownAccuracy += step;
         step += 2;
      }

      this.accuracy = (short)grownAccuracy;
      // Agility gains 2 per wave after the first.
      this.agility = (short)(this.agility + (wave - 1 << 1));
      // The budget left after dodge, accuracy and agility can go negative for a small stat
      // budget, which makes all three derived stats negative.
      int budget = statBudget - this.dodge * 30 - this.accuracy * 5 - this.agility * 20;
      int armourShare = RenderQueue.randomBetween(27, 32);
      int healthShare = RenderQueue.randomBetween(25, 35);
      // Power takes what the two random shares leave, between 33 and 48; for example armour 30
      // and health 30 give power 40.
      int powerShare = 100 - armourShare - healthShare;
      this.maxHealth = budget * healthShare / 5;
      this.power = (short)(budget * powerShare / 25);
      this.armour = (short)(budget * armourShare / 40);
      this.turn = 0;
      this.actor = new Actor(this.spriteId);
      // Health starts full; isDead treats zero or below as dead.
      this.health = this.maxHealth;
   }

   // A placed hero fights with its Squad: its attack type picks its targets, its sprite id is the
   // hero's, its attack power is its power, its power rating (power, the hero record's last field)
   // its health and its speed its agility, the action gain. It hits but for the target's dodge, as a tower
   // never misses; it has no armour, dodge or crit.
   final void setup(Squad hero) {
      this.attackType = hero.attackType;
      this.spriteId = (byte)hero.spriteId;
      this.power = hero.attackPower();
      this.maxHealth = hero.power;
      this.agility = hero.speed;
      this.accuracy = 100;
      this.actor = new Actor(hero.spriteId);
      this.health = this.maxHealth;
   }

   final boolean isDead() {
      return this.health <= 0;
   }

   final void knockOut() {
      // Zeroing health makes isDead true at once.
      this.health = 0;
      this.actor.setAmplitude(RenderQueue.randomBetween(8, 12), RenderQueue.randomBetween(16, 20) * (RenderQueue.randomUpTo(10) < 5 ? -1 : 1));
      this.actor.nextState = -6;
      this.actor.state = -6;
      this.actor.step = 0;
   }
}
