package com.fenvaro.apps;

/**
 * A spinner entry: the label it shows and the printer constant it stands for.
 */
public class SpnModelsItem {
	private final String mModelName;
	private final int mModelConstant;

	public SpnModelsItem(String modelName, int modelConstant) {
		mModelName = modelName;
		mModelConstant = modelConstant;
	}

	public int getModelConstant() {
		return mModelConstant;
	}

	@Override
	public String toString() {
		return mModelName;
	}
}
