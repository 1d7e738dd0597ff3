// Stand-in for NeoForge's ModelProperty: a key into ModelData, equal only to itself.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
