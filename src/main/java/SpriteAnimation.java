/*
 * Animates an actor drawn from parts: each animation frame names one part, drawn at the actor's
 * fixed-point position plus that part's offset. setState(int, Pose[], int) picks a pose and
 * rebuilds kit images from three palette slices when the pose's colour bits or kind change.
 * setState(int, int, int) starts a sequence, after an optional delay in ticks, or queues it while
 * one is playing. advance() moves one tick through the frame durations, and draw() paints the
 * current part.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
  extends Sprite
{
  boolean ready;
  Pose currentPose;
  int rating;
  Scene scene;
  private int baseX;
  private int baseY;
  private int baseZ;
  private int startFrame;
  private boolean playing;
  private byte[] partImageIndex;
  private byte[] partKinds;
  private byte[] partOffsetX;
  private byte[] partOffsetY;
  private Image[] partImages;
  byte[][] frameParts;
  short[][] frameDurations;
  static final int spriteScale = MathUtil.step(768);
  private int speed;
  private int targetSeq;
  int seqIndex;
  int frameIndex;
  /**
   * -1 means no sequence is queued.
   */
  private int queuedSeq = -1;
  private int queuedTicks;
  private int queuedSpeed;
  private int speedAccumulator;
  byte[] pixelsA;
  byte[] pixelsB;
  private int remainingTicks;
  private int poseIndex;
  private int lastBodyType = -1;
  /**
   * Cache keys for the part images; -1 makes the first pose build them.
   */
  private byte lastKind = -1;
  
  public SpriteAnimation(int baseX, int baseY, int baseZ, byte[] partImageIndex, byte[] partKinds, byte[] partOffsetX, byte[] partOffsetY, short[][] frameDurations, byte[][] frameParts, Scene scene) {
    this.scene = scene;
    actorX = (this.baseX = baseX);
    actorY = (this.baseY = baseY);
    actorZ = (this.baseZ = baseZ);
    this.partImageIndex = partImageIndex;
    this.partKinds = partKinds;
    this.partOffsetX = partOffsetX;
    this.partOffsetY = partOffsetY;
    this.frameDurations = frameDurations;
    this.frameParts = frameParts;
    partImages = new Image[partOffsetX.length];
    ready = false;
  }
  
  public final void setState(int startFrame, Pose[] poses, int poseIndex)
  {
    this.poseIndex = poseIndex;
    currentPose = poses[this.poseIndex];
    ready = false;
    this.startFrame = startFrame;
    rating = currentPose.getRating();
    // part images are only rebuilt when the pose's colour bits or kind change
    if ((lastBodyType != currentPose.flags >>> 26) || (lastKind != currentPose.kind))
    {
      for (int i = 0; i < partImages.length; i++) {
        switch (partKinds[i]) {
        case 0: 
          // Builds 39 kit bytes: 21 from block 4 chosen by the top two of the six colour bits, 9
          // from block 5 by the next three bits, 9 from block 6 by the lowest bit; value 45
          // (101101) reads offsets 42, 54 and 9.
          byte[] pixels = new byte[39];
          System.arraycopy(Assets.getData((byte)4), (currentPose.flags >>> 26 >> 4) * 7 * 3, pixels, 0, 21);
          System.arraycopy(Assets.getData((byte)5), (currentPose.flags >>> 26 >> 1 & 0x7) * 3 * 3, pixels, 21, 9);
          System.arraycopy(Assets.getData((byte)6), (currentPose.flags >>> 26 & 0x1) * 3 * 3, pixels, 30, 9);
          partImages[i] = Assets.getKitImage(partImageIndex[i], pixels, pixelsA, pixelsB);
          break;
        case 1: 
          // Kind 1 parts hold no image of their own; draw() borrows another part's image.
          partImages[i] = null;
        }
      }
      lastBodyType = currentPose.flags >>> 26;
      lastKind = currentPose.kind;
    }
    // ready stays false while images are rebuilt, so draw() skips the actor until here.
    ready = true;
  }
  
  public void setState(int seq, int ticks, int speed) {
    // A playing sequence is not cut off; the new one waits in the queue, and a later call replaces
    // an earlier queued one.
    if (playing) {
      queuedSeq = seq;
      queuedTicks = ticks;
      queuedSpeed = speed;
      return;
    }
    
    targetSeq = seq;
    remainingTicks = ticks;
    // With no delay the sequence starts at once; otherwise advance() counts the delay down first.
    if (remainingTicks == 0) {
      seqIndex = targetSeq;
      frameIndex = 0;
    }
    speedAccumulator = 0;
    queuedSeq = -1;
    playing = true;
    this.speed = MathUtil.step(speed);
  }
  
  public void reset() {
    actorX = baseX;
    actorY = baseY;
    actorZ = baseZ;
  }
  
  public final void refresh() {
    playing = false;
    // Stops playback and shows the first frame of the startFrame sequence.
    seqIndex = startFrame;
    frameIndex = 0;
  }
  
  public void advance() {
    if (!playing) {
      return;
    }
    
    // The target sequence starts at frame 0 on the tick that brings the delay to 0.
    if ((remainingTicks > 0) && (--remainingTicks == 0)) {
      seqIndex = targetSeq;
      frameIndex = 0;
    }
    
    if (remainingTicks == 0) {
      // With speed 100 and durations {150, 300}, the sum reaches 200 on the second tick, moving to
      // frame 1, and 400 on the fourth, ending the sequence.
      speedAccumulator += speed;
      // The accumulator is only reset in setState(), so each duration is a running threshold from the
      // start of the sequence. Durations within a sequence must increase, or several frames end
      // together.
      if (speedAccumulator > frameDurations[seqIndex][frameIndex]) {
        // At most one frame advances per tick; on the last frame playback stops and any queued
        // sequence starts.
        if (frameIndex < frameDurations[seqIndex].length - 1) {
          frameIndex += 1;
          return;
        }
        playing = false;
        if (queuedSeq >= 0) {
          setState(queuedSeq, queuedTicks, queuedSpeed);
          queuedSeq = -1;
        }
      }
    }
  }
  
  public void draw(Graphics graphics)
  {
    if (ready) {
      byte partIndex = frameParts[seqIndex][frameIndex];
      // positions are fixed point with 10 fractional bits
      int drawX = (actorX >> 10) + partOffsetX[partIndex];
      int drawY = (actorY >> 10) + partOffsetY[partIndex];
      // Clips to the 128x160 game area in the current translation.
      graphics.setClip(0, 0, 128, 160);
      switch (partKinds[partIndex]) {
      case 0: 
        graphics.drawImage(partImages[partIndex], drawX, drawY, 20);
        break;
      case 1: 
        {
          // Kind 1 draws the image of the part at partImageIndex mirrored (transform 2 is
          // TRANS_MIRROR); anchor 20 is TOP|LEFT.
          Image image = partImages[partImageIndex[partIndex]];
          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, drawX, drawY, 20);
        }
      }
    }
  }
}
