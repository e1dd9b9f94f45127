/*
 * Carries progress reports to a listener: a producer builds an Event with a type code, optional
 * progress and total counts and a Bundle of extras, then passes it to onProgress.
 */
package selranix.veomusic;

import android.os.Bundle;

public interface ProgressListener {
	
	public class Event {
		
		/**
		 * Marks a count that was not given; each constructor that takes no progress or total sets
		 * it to this.
		 */
		public static final int NO_VALUE = Integer.MIN_VALUE;
		
		public final int type;
		public int progress;
		public int total;
		public final Bundle data;
		
		public Event(int type) {
			this(type, NO_VALUE, NO_VALUE, null);
		}
		
		public Event(int type, Bundle data) {
			this(type, NO_VALUE, NO_VALUE, data);
		}
		
		public Event(int type, int progress) {
			this(type, progress, NO_VALUE, null);
		}
		
		public Event(int type, int progress, Bundle data) {
			this(type, progress, NO_VALUE, data);
		}
		
		public Event(int type, int progress, int total) {
			this(type, progress, total, null);
		}
		
		public Event(int type, int progress, int total, Bundle bundle) {
			this.type = type;
			this.progress = progress;
			this.total = total;
			// With this, data is never null, so listeners can read extras without checking.
			this.data = bundle != null ? bundle : new Bundle();
		}
	}
	
	public void onProgress(Event event);

}
