/*
 * Funnels BlueMaxEvents passed to postEvent into one shared stream observed on the main scheduler,
 * and wraps confirmation dialogs as Maybe and Completable sources.
 */
package com.callazo.ui;

import com.callazo.comms.SavvyUploader;
import com.callazo.logging.CJLog;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Marshaller
{
	// this class marshalls UI actions from multiple threads to a single thread.
	private Observable<BlueMaxEvent> eventObservable;
	/**
	 * Set only when the shared observable gets a subscriber, so postEvent needs one first;
	 * serialize lets several threads call onNext.
	 */
	private ObservableEmitter<BlueMaxEvent> eventEmitter;

	public Observable<BlueMaxEvent> getEventObservable()
	{
		return eventObservable;
	}

	public Marshaller(BlueMAXAppDelegate delegate)
	{
		// make an externally triggerable observer to send events from disparate data sources to the common interaction thread.
		eventObservable = Observable.<BlueMaxEvent>create(emitter ->
		{
			eventEmitter = emitter.serialize();
			// Each new connection of the shared stream begins with a START_SERVICE event.
			eventEmitter.onNext(new BlueMaxEvent(BlueMaxEvent.Action.START_SERVICE));
		})
		.observeOn(delegate.getMainScheduler())
		.share();
	}

	/**
	 * Deletes the files only if the user confirms; a refusal completes without deleting.
	 */
	public Completable deleteDialog(List<? extends File> files)
	{
		String title = SavvyUploader.getQuantity("Delete %n file%s?", files.size());
		return askConfirm(title)
				.flatMapCompletable(c ->
				{
					for(File file:files)
						//noinspection ResultOfMethodCallIgnored
						file.delete();
					return Completable.complete();
				});
	}

	/**
	 * Succeeds with OK when OK is chosen. Any other button completes empty, and dialog errors are
	 * passed on.
	 */
	public Maybe<DialogItem> askConfirm(String prompt)
	{
		return Maybe.create(e ->
		{
			DialogData d = new DialogData(DialogData.Type.CHOICE, prompt, DialogData.OK, DialogData.CANCEL);
			d.show().subscribe(b ->
			{
				if(b == DialogData.OK)
					e.onSuccess(b);
				else
					e.onComplete();
			}, e::onError);
		});
	}

	public void postEvent(BlueMaxEvent event)
	{
		CJLog.logMsg("Posted event %s", event.action.name());
		eventEmitter.onNext(event);
	}

	/**
	 * Posts after delay milliseconds, from the timer's thread rather than the caller's.
	 */
	public void postEvent(BlueMaxEvent event, long delay)
	{
		Observable.timer(delay, TimeUnit.MILLISECONDS)
				.subscribe(l -> postEvent(event));
	}

	public void postEvent(BlueMaxEvent.Action action)
	{
		postEvent(new BlueMaxEvent(action));
	}

	public void postEvent(BlueMaxEvent.Action action, long delay)
	{
		postEvent(new BlueMaxEvent(action), delay);
	}

	public void postEvent(BlueMaxEvent.Action action, Object argument)
	{
		postEvent(new BlueMaxEvent(action, argument));
	}

}
