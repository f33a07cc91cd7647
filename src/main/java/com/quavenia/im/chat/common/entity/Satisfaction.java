/*
 * Satisfaction survey settings: hint and thanks text, an int type, the answer options, and flags
 * for a required comment and for visibility. Option pairs an int value with text, sorts by value
 * and can be sent through a Parcel.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class Satisfaction{
	public String hint;
	public String thanksMessage;
	public int type;
	public List<Option> options;
	public boolean commentRequired;
	public boolean visible;
	
	public static final class Option implements Parcelable, Comparable {
		private int value;
		private String text;

		public Option() {

		}

		public final void setValue(int value) {
			this.value = value;
		}

		public final void setText(String text) {
			this.text = text;
		}


		@Override
		public final int compareTo(Object o) {
			Option dest = (Option) o;
			return this.value - dest.value;
		}

		@Override
		public final int describeContents() {
			return 0;
		}

		@Override
		public final String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Option [value=").append(this.value).append(", text=").append(this.text).append("]");
			return buf.toString();

		}

		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.value);
			dest.writeString(this.text);
		}

        /**
         * Reads value then text, the same order in which writeToParcel writes them.
         */
        public Option(Parcel source) {
            this.value = source.readInt();
            this.text  = source.readString();
        }

        /**
         * Rebuilds Options from a Parcel through the Parcel constructor and allocates Option
         * arrays.
         */
        public static final Creator<Option> CREATOR = new Creator() {
            
            @Override
            public Object[] newArray(int size) {
                return new Option[size];
            }
            
            @Override
            public Object createFromParcel(Parcel source) {
                return new Option(source);
            }
        };
	}
	
	@Override
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Satisfication [hint=").append(this.hint).append(", thanksMsg=").append(this.thanksMessage)
				.append(", satisficationType=").append(this.type)
				.append("options=")
				.append(this.options)
				.append("]");
		return buf.toString();
	}


}
