/*
 * Holds one level of an experiment factor: a numeric id, its FactorItem and a level name, compared
 * by identity.
 */
package com.lanteno.common.model.experiment;

public class LevelItem{

    public long id;

    public FactorItem factor;

    public String levelName;

    public LevelItem(long id, FactorItem factor, String levelName) {
        this.id = id;
        this.factor = factor;
        this.levelName = levelName;
    }

    public LevelItem() {
    }
}
