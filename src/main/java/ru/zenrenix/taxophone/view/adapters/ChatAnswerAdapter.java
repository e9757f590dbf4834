/*
 * Shows a list of answer strings as buttons in a RecyclerView. setAnswers stores the list, and
 * getItemCount reports its size, or zero while no list is set. onCreateViewHolder inflates one row
 * whose root view is used as a Button. Binding sets the button's text and passes the button with
 * its position to bindItemView from the base adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;

public class ChatAnswerAdapter extends BaseRecyclerAdapter {

    private List<String> answers;

    /**
     * Возвращает количество ответов
     */
    @Override
    public int getItemCount() {
        return (answers != null) ? answers.size() : 0;
    }

    public void bindItem(ChatAnswerViewHolder holder, int position) {
        holder.bind(answers.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChatAnswerViewHolder) holder, position);
    }

    @Override
    public ChatAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer, parent, false);
        return new ChatAnswerViewHolder(view);
    }

    public void setAnswers(List<String> answers) {
        // No notifyDataSetChanged happens here, so the caller must refresh the RecyclerView after
        // replacing the list.
        this.answers = answers;
    }

    // ---------------------
    // внутренние классы
    // ---------------------

    public class ChatAnswerViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        public ChatAnswerViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root of list_item_chat_answer to be a Button; any other root
            // type throws ClassCastException when the holder is created.
            this.button = (Button) itemView;
        }

        public void bind(String answer, int position) {
            button.setText(answer);

            bindItemView(button, position);
        }

    }

}
