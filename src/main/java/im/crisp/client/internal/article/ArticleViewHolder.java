/*
 * Binds one article row: the row view itself is the title text, which shows the article title and,
 * when a listener exists, reports taps with the bound article.
 */
package im.crisp.client.internal.article;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.model2.ArticleModel;

public class ArticleViewHolder extends RecyclerView.ViewHolder {
    private final AppCompatTextView titleView;
    private final OnArticleClickListener listener;

    ArticleViewHolder(@NonNull final View itemView, @Nullable OnArticleClickListener listener) {
        super(itemView);

        // The inflated row's root must be an AppCompatTextView, or this cast throws.
        titleView = (AppCompatTextView) itemView;

        this.listener = listener;
    }

    final void bind(@NonNull final ArticleModel.ArticleItem article) {
        titleView.setText(article.getTitle());

        // The listener is fixed per holder, so a holder without one never gets a handler; each
        // rebind replaces the handler so taps report the article now shown.
        if (listener != null) {
            titleView.setOnClickListener(v -> listener.onArticleClick(article));
        }
    }

    public interface OnArticleClickListener {
        void onArticleClick(@NonNull ArticleModel.ArticleItem article);
    }
}
