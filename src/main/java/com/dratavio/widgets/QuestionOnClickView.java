/*
 * Listener for a tapped element number and for an option selection with a touch state.
 */
package com.dratavio.widgets;

public interface QuestionOnClickView
{
    void OnClick(int tapNum);

    void OnSelectOption(int optionIndex, int touchState);
}
