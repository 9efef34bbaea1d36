// Stand-in for Minecraft's MultiBufferSource: hands out one vertex builder per render type and draws (counts) them when a batch ends, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer, Map.of()); }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        public BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Keeps a builder open for each type, shared ones included; Minecraft ends the
            // previous shared-buffer batch before starting another type on the shared buffer.
            return startedBuilders.computeIfAbsent(type, t ->
                    new BufferBuilder(fixedBuffers.getOrDefault(t, sharedBuffer), t.mode(), t.format(), t.toString()));
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
