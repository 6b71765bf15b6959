/*
 * Single-method callback taking two int codes, animationType and growTreeType.
 */
package com.dratavio.widgets;

public interface PlantTree
{
    void plantTree(int animationType, int growTreeType);
}
