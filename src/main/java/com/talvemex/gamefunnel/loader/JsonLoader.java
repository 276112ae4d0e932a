/*
 * Loads a JSON file into a JsonValue tree for libGDX's AssetManager. loadAsync parses the file off
 * the render thread and parks the result in the shared json field. loadSync then runs on the
 * render thread, hands that tree back and clears the field. The field therefore carries exactly
 * one parse from the first call to the second.
 */
package com.talvemex.gamefunnel.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class JsonLoader extends AsynchronousAssetLoader<JsonValue, JsonLoader.JsonParameter> {

	JsonValue json;

	public JsonLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	public void loadAsync(AssetManager manager, String fileName, FileHandle file, JsonParameter parameter) {
		json = null;
		json = new JsonReader().parse(file);
	}

	public JsonValue loadSync(AssetManager manager, String fileName, FileHandle file, JsonParameter parameter) {
		JsonValue json = this.json;
		this.json = null;
		return json;
	}

	public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file, JsonParameter parameter) {
		// Returning null tells the AssetManager that no other asset has to be loaded before a JSON
		// file.
		return null;
	}

	static public class JsonParameter extends AssetLoaderParameters<JsonValue> {
	}
}
