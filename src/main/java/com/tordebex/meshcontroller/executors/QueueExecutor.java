/*
 * Base for executors that process a queue one item at a time. startNext polls the next item into
 * current and passes it to doNext, and the subclass calls startNext again when that item finishes.
 * An empty queue or an exception from doNext ends the run through over(), which runs doOver at
 * most once.
 */
package com.tordebex.meshcontroller.executors;

import android.support.annotation.NonNull;

import com.tordebex.meshcontroller.utils.Log;

import java.util.Queue;

public abstract class QueueExecutor<T> {

    protected Queue<T> eQueue;
    protected T current;
    protected volatile boolean isOver = false;


    protected QueueExecutor(Queue<T> eQueue) {
        this.eQueue = eQueue;
    }

    protected final void startNext(){
        if(!isOver) {
            current = eQueue.poll();
            if (current == null) {
                over();
            }else {
                try {
                    doNext(current);
                }catch (Exception e){
                    Log.E("QueueExecutor", e);
                    over();
                }
            }
        }
    }

    protected final synchronized void over(){
        if(!isOver) {
            isOver = true;
            doOver();
        }
    }

    protected abstract void doNext(@NonNull T current);
    protected abstract void doOver();

}
