/*
 * Collects one prediction's results, with products in wineList and persons in personList; the
 * tests expect display to fill the first and table the second.
 */
package com.biz.ai.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 图片处理结果
 */
public class Picture {
    /**
     * Both lists start empty, so a result without wines gives an empty list, not null.
     */
    private List<Wine> wineList = new ArrayList<>();

    private List<Person> personList = new ArrayList<>();

    public List<Wine> getWineList() {
        return wineList;
    }

    public void setWineList(List<Wine> wineList) {
        this.wineList = wineList;
    }

    public List<Person> getPersonList() {
        return personList;
    }

    public void setPersonList(List<Person> personList) {
        this.personList = personList;
    }

    @Override
    public String toString() {
        return "Picture{wineList=" + wineList + ", personList=" + personList + "}";
    }
}
