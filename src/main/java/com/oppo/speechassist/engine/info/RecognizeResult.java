/*
 * Holds one recognition outcome: its module, an action, an array of per-module extras, the
 * recognized text, a tip, a status and description, the source and engine kinds, and a location.
 * Callers fill it through the setters. It crosses a Parcel as one flat sequence, which
 * writeToParcel emits and the creator reads back in the same order. No field is checked or given a
 * default, so any of them may be null or 0.
 */
package com.oppo.speechassist.engine.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 语音识别后返回的结果的封装类。
 */
public class RecognizeResult implements Parcelable{
	
	/**
	 * 模块的类型
	 */
	private ModuleType type;
	/**
	 * 操作相关的信息，按 Action.OPERATION、Action.CHANNEL、Action.TIP 取值。
	 */
	private Action action;
	/**
	 * “与 action 对应” 的bundle的数组。值包括Info中各个内部类的定义。
	 */
	private Parcelable[] object;
	/**
	 * 原始识别的文本。
	 */
	private String rawText;
	/**
	 * 小贴士，用户交互的字符串
	 */
	private String tip;
	/**
	 * 操作的结果
	 */
	private String status;
	/**
	 * 与status对应的描述性字符串。
	 */
	private String desc;
	
	/**
	 * Meant to hold SOURCE_TYPE_TEXT or SOURCE_TYPE_REC, but the setter accepts any int and passes
	 * it through unchanged.
	 */
	private int sourceType;       // 1:text form user;2:recognize
	/**
	 * Meant to hold ENGINE_TYPE_LOCAL or ENGINE_TYPE_WEB; nothing enforces this either.
	 */
	private int engineType;       // 1:local;2:web
	private Location location;
	
	public static final int SOURCE_TYPE_TEXT = 1;
	public static final int SOURCE_TYPE_REC = 2;

	public static final int ENGINE_TYPE_LOCAL = 1;
	public static final int ENGINE_TYPE_WEB = 2;

	public static final Parcelable.Creator<RecognizeResult> CREATOR = new Parcelable.Creator<RecognizeResult>() {

		public RecognizeResult createFromParcel(Parcel in) {
			RecognizeResult ret = new RecognizeResult();
			// This loader lets readParcelable and readParcelableArray resolve the concrete Action,
			// extras and Location classes that were written.
			final ClassLoader classLoader = RecognizeResult.class.getClassLoader();
			// Every read must mirror writeToParcel step for step, so a new field must be added at
			// the same position on both sides.
			ret.type = (ModuleType) in.readSerializable();
			ret.action = in.readParcelable(classLoader);
			ret.object = in.readParcelableArray(classLoader);
			ret.rawText = in.readString();
			ret.tip = in.readString();
			ret.status = in.readString();
			ret.desc = in.readString();
			ret.sourceType = in.readInt();
			ret.engineType = in.readInt();
			ret.location = in.readParcelable(classLoader);
			return ret;
		}

		public RecognizeResult[] newArray(int size) {
			return new RecognizeResult[size];
		}
	};
	
	/**
	 * Prints only the type and the text and int fields; action, extras and location are omitted.
	 */
	public String toString(){
		return "ModuleType: " + type + "\n" +
				" rawText: " + rawText + "\n" +
				" tip: " + tip+ "\n" +
				" status: " + status + "\n" +
				" desc: " + desc + "\n" +
				" sourceType: " + sourceType + "\n" +
				" engineType: " + engineType;
	}

	public ModuleType getType() {
		return type;
	}

	public void setType(ModuleType type) {
		this.type = type;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * Returns the stored array itself, so changes made through it show in this result.
	 */
	public Parcelable[] getExtras() {
		return object;
	}

	public void setExtras(Parcelable[] object) {
		this.object = object;
	}

	public String getRawText() {
		return rawText;
	}

	public void setRawText(String rawText) {
		this.rawText = rawText;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getEngineType() {
		return engineType;
	}

	public void setEngineType(int engineType) {
		this.engineType = engineType;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum is serialized, which encodes it by constant name. A null type is written and
		// read back as null, as are a null action and a null location below.
		dest.writeSerializable(type);
		dest.writeParcelable(action, flags);
		dest.writeParcelableArray(object, flags);
		dest.writeString(rawText);
		dest.writeString(tip);
		dest.writeString(status);
		dest.writeString(desc);
		dest.writeInt(sourceType);
		dest.writeInt(engineType);
		dest.writeParcelable(location, flags);
	}

}
