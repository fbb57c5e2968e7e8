package com.apptimize;

/**
 * Timer task of PersistentSettings: saves every registered setting when the delayed save comes due.
 */
class SaveAllTask extends Describable {
    final PersistentSettings settings;

    SaveAllTask(PersistentSettings settings) {
        this.settings = settings;
    }

    /**
     * Saves every setting, not only the one whose change armed the timer.
     */
    @Override
    public void run() {
        settings.saveAll();
    }
}
