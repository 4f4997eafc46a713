/*
 * Defines the word-card view and presenter: the presenter loads cards, and the view shows the card
 * list and reports errors.
 */
package app.mycourse.contract

import app.listener.CompletionListener
import app.listener.ErrorListener
import com.melledor.common.entity.WordCard

interface WordPlayContract {

    interface WordPlayView : ErrorListener {
        //显示单词
        fun showWordCards(cards: List<WordCard>)
    }

    interface WordPlayPresenter : CompletionListener {
        //获取单词
        fun loadWordCards()
    }
}
