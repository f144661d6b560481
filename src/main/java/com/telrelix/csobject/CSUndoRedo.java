package com.telrelix.csobject;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.NoCopySpan;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Undo and redo history of one CSEditText. Each step is a snapshot of the text and of its
 * formatting spans (the ones the toolbar and the reader set: bold, italic, underline, colour, size,
 * font, alignment). Every change made in one pass of the main loop, such as a key or a toolbar
 * action with its several setSpan and removeSpan calls, becomes one step; a typed character that
 * continues the previous typed one joins its step, unless it is white space. Changes made while
 * CSObject.USE_TEXT_CHANGED_LISTENER is false (the document being loaded) or while the text view
 * is in no window (an object being read or copied) are no step: they replace the history by the
 * new content.
 */
public class CSUndoRedo implements TextWatcher {

    private static final Class<?>[] FORMAT_SPANS = {StyleSpan.class, UnderlineSpan.class,
            ForegroundColorSpan.class, AbsoluteSizeSpan.class, TypefaceSpan.class, AlignmentSpan.class};

    private static class State {
        String text;
        ArrayList<Object> spans = new ArrayList<Object>();
        /**
         * start, end and flags of each span.
         */
        ArrayList<int[]> ranges = new ArrayList<int[]>();
    }

    /**
     * Reports formatting spans set, moved or removed. It is a span of the Editable itself, since a
     * TextWatcher hears nothing of spans; NoCopySpan keeps it out of copied text.
     */
    private class FormatWatcher implements SpanWatcher, NoCopySpan {
        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            if (isFormat(what))
                changed();
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
            if (isFormat(what))
                changed();
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
            if (isFormat(what))
                changed();
        }
    }

    private final CSEditText _editText;
    private final FormatWatcher _formatWatcher = new FormatWatcher();
    private final ArrayList<State> _states = new ArrayList<State>();
    /**
     * The state the text is in; steps above it can be redone.
     */
    private int _index;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _commit = new Runnable() {
        @Override
        public void run() {
            commit();
        }
    };
    private boolean _pending;
    private boolean _pendingLoad;
    private boolean _restoring;

    // What the text changes of the pending step were, to join typing into one step
    private int _textChanges;
    private boolean _typed;
    private boolean _typedJoins;
    private int _typedFrom;
    private int _typedTo;
    /**
     * Where the last step's typed character ended, -1 when the last step was no typing.
     */
    private int _lastTypedEnd = -1;

    /**
     * The history starts with the present content of editText, which cannot be undone.
     */
    public CSUndoRedo(CSEditText editText) {
        _editText = editText;
        _states.add(snapshot());
        editText.addTextChangedListener(this);
        watch(editText.getText());
    }

    public boolean getCanUndo() {
        commit();
        return _index > 0;
    }

    public boolean getCanRedo() {
        commit();
        return _index < _states.size() - 1;
    }

    public void undo() {
        if (!getCanUndo())
            return;
        _index--;
        restore(_states.get(_index));
    }

    public void redo() {
        if (!getCanRedo())
            return;
        _index++;
        restore(_states.get(_index));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (_restoring)
            return;
        _textChanges++;
        // One more character than it replaced: a key, or an input method growing its word
        _typed = count == before + 1;
        _typedJoins = _typed && !Character.isWhitespace(s.charAt(start + count - 1));
        _typedFrom = start + before;
        _typedTo = start + count;
        changed();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText puts a new Editable in place, which needs the span watcher again
        watch(s);
    }

    private void watch(Editable e) {
        if (e.getSpanStart(_formatWatcher) < 0)
            e.setSpan(_formatWatcher, 0, e.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private static boolean isFormat(Object span) {
        for (Class<?> c : FORMAT_SPANS) {
            if (c.isInstance(span))
                return true;
        }
        return false;
    }

    private void changed() {
        if (_restoring)
            return;
        // Tested now: the flag may be set again before the step is taken. A text view not on
        // screen yet is being filled by the reader or as a copy, not edited.
        if (!CSObject.USE_TEXT_CHANGED_LISTENER || !_editText.isAttachedToWindow())
            _pendingLoad = true;
        if (!_pending) {
            _pending = true;
            _handler.post(_commit);
        }
    }

    /**
     * Takes the pending changes as one step; called from the main loop, and before the history is
     * read or walked.
     */
    private void commit() {
        if (!_pending)
            return;
        _handler.removeCallbacks(_commit);
        _pending = false;
        boolean typed = _textChanges == 1 && _typed;
        _textChanges = 0;

        State state = snapshot();
        if (_pendingLoad) {
            _pendingLoad = false;
            _states.clear();
            _states.add(state);
            _index = 0;
            _lastTypedEnd = -1;
            return;
        }
        if (same(state, _states.get(_index)))
            return;

        while (_states.size() > _index + 1)
            _states.remove(_states.size() - 1);
        if (typed && _typedJoins && _typedFrom == _lastTypedEnd) {
            _states.set(_index, state);
        } else {
            _states.add(state);
            _index++;
        }
        _lastTypedEnd = typed ? _typedTo : -1;
    }

    private State snapshot() {
        Editable e = _editText.getText();
        State state = new State();

        state.text = e.toString();
        for (Object span : e.getSpans(0, e.length(), Object.class)) {
            // Spans an input method is still composing are not formatting yet
            if (isFormat(span) && (e.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0) {
                state.spans.add(span);
                state.ranges.add(new int[] {e.getSpanStart(span), e.getSpanEnd(span), e.getSpanFlags(span)});
            }
        }
        return state;
    }

    /**
     * Same text and the same span objects over the same ranges, in any order.
     */
    private static boolean same(State a, State b) {
        if (!a.text.equals(b.text) || a.spans.size() != b.spans.size())
            return false;
        for (int i = 0; i < a.spans.size(); i++) {
            int j = b.spans.indexOf(a.spans.get(i));
            if (j < 0 || !Arrays.equals(a.ranges.get(i), b.ranges.get(j)))
                return false;
        }
        return true;
    }

    /**
     * Puts state back into the Editable in place: only the differing middle of the text is
     * replaced, with the formatting spans off, so the text watchers extend no span over it. The
     * cursor ends where the change ends.
     */
    private void restore(State state) {
        Editable e = _editText.getText();
        String text = e.toString();
        int head = 0, tail = 0;

        while (head < text.length() && head < state.text.length() && text.charAt(head) == state.text.charAt(head))
            head++;
        while (tail < text.length() - head && tail < state.text.length() - head
                && text.charAt(text.length() - 1 - tail) == state.text.charAt(state.text.length() - 1 - tail))
            tail++;

        _restoring = true;
        for (Object span : e.getSpans(0, e.length(), Object.class)) {
            if (isFormat(span))
                e.removeSpan(span);
        }
        if (head < text.length() - tail || head < state.text.length() - tail)
            e.replace(head, text.length() - tail, state.text, head, state.text.length() - tail);
        for (int i = 0; i < state.spans.size(); i++) {
            int[] range = state.ranges.get(i);
            e.setSpan(state.spans.get(i), range[0], range[1], range[2]);
        }
        _restoring = false;

        _lastTypedEnd = -1;
        _editText.setSelection(state.text.length() - tail);
        _editText.textWasChanged = true;
        _editText.measureText();
    }
}
