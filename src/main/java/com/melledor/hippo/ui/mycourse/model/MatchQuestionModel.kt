/*
 * Builds option orders for matching exercises, working on the default dispatcher. A connection
 * layout alternates two separately shuffled copies of the elements, reshuffling while both columns
 * have the same order. A flip-card layout is two copies shuffled together. Restore turns a list
 * whose first half is one column and second half the other back into alternating order.
 */
package com.melledor.hippo.ui.mycourse.model

import app.module.base.ACZBaseModel
import com.melledor.common.entity.LessonResourceDetailBean.Section.Resource.Element
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MatchQuestionModel : ACZBaseModel() {
    suspend fun getConnectionRandomOptionList(elementList: List<Element>): List<Element> {
        return withContext(Dispatchers.Default) {
            val firstSideList = mutableListOf<Element>()
            firstSideList.addAll(elementList)
            val secondSideList = mutableListOf<Element>()
            secondSideList.addAll(elementList)
            //确定左右两列的显示顺序
            firstSideList.shuffle()
            secondSideList.shuffle()
            // With a single element the two columns always match, so the loop is skipped;
            // otherwise it ends as soon as the orders differ.
            while (elementList.size > 1) {
                if (!isToSimple(firstSideList, secondSideList)) {
                    break
                }
                firstSideList.shuffle()
                secondSideList.shuffle()
            }
            val randomList = mutableListOf<Element>()
            //同时确定上下的显示顺序
            for (index in 0 until elementList.size * 2) {
                if (index % 2 == 0) {
                    randomList.add(firstSideList[index / 2])
                } else {
                    randomList.add(secondSideList[(index - 1) / 2])
                }
            }
            (randomList)
        }
    }


    suspend fun getTurnOverCardRandomOptionList(elementList: List<Element>): List<Element> {
        return withContext(Dispatchers.Default) {
            val randomList = mutableListOf<Element>()
            randomList.addAll(elementList)
            randomList.addAll(elementList)
            // shuffled returns a new shuffled list, which becomes the result.
            randomList.shuffled()
        }
    }


    suspend fun restoreConnectionRandomOptionList(elementList: List<Element>): List<Element> {
        return withContext(Dispatchers.Default) {
            val restoreList = mutableListOf<Element>()
            // E.g. [A,B,C,D] gives A,C,B,D; for an odd size the middle element is left out.
            val firstSideList = elementList.take(elementList.size / 2)
            val secondSideList = elementList.takeLast(elementList.size / 2)
            for (index in 0 until elementList.size / 2) {
                restoreList.add(firstSideList[index])
                restoreList.add(secondSideList[index])
            }
            restoreList
        }
    }


    // True when both lists hold the same elements in the same order
    private fun isToSimple(leftOptionList: List<Element>, rightOptionList: List<Element>): Boolean {
        leftOptionList.forEachIndexed { index, element ->
            if (element != rightOptionList[index])
                return false
        }
        return true
    }


}
