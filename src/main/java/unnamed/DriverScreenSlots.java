/*
 * Supplies the composable content for several slots of the driver trip screen from one
 * `DriverUiState`, picking the slot by `slotIndex` on each `invoke`. Each case casts its three
 * arguments to a layout scope, the composer and the changed-flags int. It then asks the composer
 * whether to run, and otherwise skips to the group end. Slots 0 and 3 fill button rows for
 * starting and finishing the trip, slot 1 delegates to a state summary, and slot 2 builds an info
 * card about relayed events. Every other index builds the trip card with a header and status
 * chips. Two vector icons are built on first use and kept in static fields.
 */
package unnamed;

import ru.galritro.driver.data.DriverSession;
import ru.galritro.driver.data.DriverUiState;

public final class DriverScreenSlots implements ComposableSlot {
    /**
     * Selects the case in `invoke`. Values 0 to 3 pick a specific slot; any other value, negative
     * ones included, falls through to the trip card.
     */
    public final int slotIndex;
    public final DriverUiState state;

    public DriverScreenSlots(DriverUiState state, int slotIndex) {
        this.slotIndex = slotIndex;
        this.state = state;
    }

    @Override
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        int slot = this.slotIndex;
        // Base modifier that every size, padding and materialize call below starts from.
        EmptyModifier modifier = EmptyModifier.INSTANCE;
        UnitValue unit = UnitValue.INSTANCE;
        DriverUiState state = this.state;
        switch (slot) {
            case 0: {
                // Cases 0 and 3 cast the scope to `RowContentScope`, so the caller must pass the
                // scope type that matches `slotIndex`, or the cast fails.
                RowContentScope rowScope = (RowContentScope) scopeArg;
                UiComposer composer = (UiComposer) composerArg;
                int changed = (Integer) changedArg;
                // `getClass()` throws `NullPointerException` on a null scope, so this acts as a
                // non-null check. Every case repeats it.
                rowScope.getClass();
                // Bit 0 and the masked flags go to `shouldExecute`. When it returns false, the
                // else branch calls `skipToGroupEnd` instead of emitting anything.
                if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
                    // While the state is busy, the leading element is a 20-unit progress
                    // indicator; otherwise it is the forward-arrow icon.
                    if (state.getBusy()) {
                        // The two branches open replace groups with different keys, so the spinner
                        // and the icon are kept as separate content when busy flips. Each group is
                        // closed with `end(false)` before the spacer.
                        composer.startReplaceGroup(803234330);
                        ProgressIndicators.circular(SizeModifiers.size(modifier, 20.0f), Palette.progressColor, 2.0f, 0L, 0, 0.0f, composer, 438);
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(803356067);
                        VectorIcon icon = CommonFunctions.arrowForwardIcon;
                        // The arrow is built only while the static cache is null and is stored at
                        // the end of this block, so later calls reuse the same instance.
                        if (icon == null) {
                            VectorIconBuilder builder = new VectorIconBuilder("AutoMirrored.Filled.ArrowForward", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0,
                                    true, 96);
                            int fillType = VectorDefaults.defaultFillType;
                            SolidFill fill = new SolidFill(Palette.iconFill);
                            PathSpec path = new PathSpec();
                            // These commands trace the arrow outline inside the 24 by 24 viewport
                            // given to the builder, ending with `close()` so the outline is one
                            // closed shape.
                            path.moveTo(12.0f, 4.0f);
                            path.lineToRelative(-1.41f, 1.41f);
                            path.lineTo(16.17f, 11.0f);
                            path.horizontalLineTo(4.0f);
                            path.verticalLineToRelative(2.0f);
                            path.horizontalLineToRelative(12.17f);
                            path.lineToRelative(-5.58f, 5.59f);
                            path.lineTo(12.0f, 20.0f);
                            path.lineToRelative(8.0f, -8.0f);
                            path.close();
                            // The finished node list is added with the solid fill before `build()`
                            // produces the icon.
                            VectorIconBuilder.addPath(builder, path.nodes, fill);
                            icon = builder.build();
                            CommonFunctions.arrowForwardIcon = icon;
                        }
                        IconViews.icon(icon, null, null, 0L, composer, 48, 12);
                        composer.end(false);
                    }
                    // An 8-unit spacer separates the leading element from the label.
                    Spacers.spacer(composer, SizeModifiers.size(modifier, 8.0f));
                    // The label follows the same busy flag: "Подключаемся" (connecting) while
                    // busy, and "Начать поездку" (start trip) otherwise.
                    TextViews.text(state.getBusy() ? "Подключаемся" : "Начать поездку", null, 0L, 0L, FontWeights.buttonLabel, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572864, 0, 262078);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 1: {
                SlotScope slotScope = (SlotScope) scopeArg;
                UiComposer composer = (UiComposer) composerArg;
                int changed = (Integer) changedArg;
                slotScope.getClass();
                if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
                    // The whole body of this slot is delegated to `stateSummary` with the same
                    // state and composer.
                    DriverScreens.stateSummary(state, composer, 0);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 2: {
                SlotScope slotScope = (SlotScope) scopeArg;
                UiComposer composer = (UiComposer) composerArg;
                int changed = (Integer) changedArg;
                slotScope.getClass();
                if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
                    // The card's subtitle is the relayed-event count with a text prefix added by
                    // `Strings.prefixCount`. Its extra content is a composable lambda wrapping
                    // `RelaySlotContent` for the same state.
                    CommonFunctions.infoCard("Резервная связь через Яндекс",
                            Strings.prefixCount(state.getRelayedEvents(), "Ожидают подтверждения ACMEFLEET: "),
                            StatusIcons.pendingIcon(), null, ComposeSupport.composableLambda(-1926999826, new RelaySlotContent(state), composer),
                            composer, 24582, 8);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 3: {
                RowContentScope rowScope = (RowContentScope) scopeArg;
                UiComposer composer = (UiComposer) composerArg;
                int changed = (Integer) changedArg;
                rowScope.getClass();
                if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
                    // Button content for finishing: the exit icon, an 8-unit spacer and a label.
                    IconViews.icon(ActionIcons.exitIcon(), null, null, 0L, composer, 48, 12);
                    Spacers.spacer(composer, SizeModifiers.size(modifier, 8.0f));
                    // When a finish is pending, the label reads "Повторить завершение" (retry
                    // finishing) instead of the first-time text "finish trip and exit".
                    TextViews.text(state.getFinishPending() ? "Повторить завершение" : "Завершить поездку и выйти", null, 0L, 0L, FontWeights.buttonLabel, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572864, 0, 262078);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            default: {
                ColumnContentScope columnScope = (ColumnContentScope) scopeArg;
                UiComposer composer = (UiComposer) composerArg;
                int changed = (Integer) changedArg;
                columnScope.getClass();
                if (composer.shouldExecute(changed & 1, (changed & 17) != 16)) {
                    // Outer column: 16 units of padding, 14 units between children, start-aligned.
                    // It holds the header row and the status row.
                    UiModifier padded = PaddingModifiers.padding(modifier, 16.0f);
                    SpacedArrangement columnSpacing = new SpacedArrangement(14.0f, new SharedLambda(0));
                    HorizontalAlign start = Alignments.start;
                    ColumnPolicy columnPolicy = ColumnLayouts.measurePolicy(columnSpacing, start, composer, 6);
                    // The composer's long compound key hash is folded to an int with
                    // `Long.hashCode` before it is set on the node.
                    int keyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap locals = composer.currentLocals();
                    UiModifier materialized = ModifierMaterializer.materialize(composer, padded);
                    NodeConstructor createNode = NodeSetters.create;
                    // Every layout node here follows the same sequence: `startReusableNode`, then
                    // `createNode` while inserting or `useNode` when reusing. After that it sets
                    // the measure policy, locals and key hash, runs attach, and sets the modifier.
                    // Each node is later closed with `end(true)`, so adding or removing a node
                    // means keeping these calls paired.
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(createNode);
                    } else {
                        composer.useNode();
                    }
                    NodeSetter setMeasurePolicy = NodeSetters.measurePolicy;
                    Updaters.set(setMeasurePolicy, composer, columnPolicy);
                    NodeSetter setLocals = NodeSetters.localMap;
                    Updaters.set(setLocals, composer, locals);
                    Integer keyHashValue = keyHash;
                    NodeSetter setKeyHash = NodeSetters.compositeKeyHash;
                    Updaters.set(setKeyHash, composer, keyHashValue);
                    NodeCallback onAttach = NodeSetters.attach;
                    Updaters.run(composer, onAttach);
                    NodeSetter setModifier = NodeSetters.modifier;
                    Updaters.set(setModifier, composer, materialized);
                    VerticalAlign centerVertically = Alignments.centerVertically;
                    // Header row: 12 units between the icon box and the text column, with children
                    // centered vertically.
                    RowPolicy headerPolicy = RowLayouts.measurePolicy(new SpacedArrangement(12.0f, new SharedLambda(0)), centerVertically, composer, 54);
                    int headerKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap headerLocals = composer.currentLocals();
                    UiModifier headerModifier = ModifierMaterializer.materialize(composer, modifier);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(createNode);
                    } else {
                        composer.useNode();
                    }
                    Updaters.set(setMeasurePolicy, composer, headerPolicy);
                    Updaters.set(setLocals, composer, headerLocals);
                    Updaters.set(setKeyHash, composer, headerKeyHash);
                    Updaters.run(composer, onAttach);
                    Updaters.set(setModifier, composer, headerModifier);
                    UiModifier iconSize = SizeModifiers.size(modifier, 48.0f);
                    LocalKey colorsKey = ThemeColors.local;
                    // The icon box is 48 units square, with the theme's container color drawn
                    // behind a shape with 8-unit rounded corners. Colors come from the
                    // `ThemeColors` local read through `consume`.
                    UiModifier iconBackground = ComposeSupport.background(iconSize, ((ColorPalette) composer.consume(colorsKey)).containerColor, Shapes.rounded(8.0f));
                    BoxPolicy boxPolicy = BoxLayouts.measurePolicy(Alignments.center, false);
                    int boxKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap boxLocals = composer.currentLocals();
                    UiModifier boxModifier = ModifierMaterializer.materialize(composer, iconBackground);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(createNode);
                    } else {
                        composer.useNode();
                    }
                    Updaters.set(setMeasurePolicy, composer, boxPolicy);
                    Updaters.set(setLocals, composer, boxLocals);
                    Updaters.set(setKeyHash, composer, boxKeyHash);
                    Updaters.run(composer, onAttach);
                    Updaters.set(setModifier, composer, boxModifier);
                    // The trip icon is tinted with the theme's primary color, and the `end(true)`
                    // that follows closes the box node.
                    IconViews.icon(TripIcons.tripIcon(), null, null, ((ColorPalette) composer.consume(colorsKey)).primaryColor, composer, 48, 4);
                    composer.end(true);
                    // The text column gets weight 1 within the header row, beside the 48-unit box.
                    WeightModifier weight = new WeightModifier(1.0f, true);
                    ColumnPolicy textPolicy = ColumnLayouts.measurePolicy(Arrangements.top, start, composer, 0);
                    int textKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap textLocals = composer.currentLocals();
                    UiModifier textModifier = ModifierMaterializer.materialize(composer, weight);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(createNode);
                    } else {
                        composer.useNode();
                    }
                    Updaters.set(setMeasurePolicy, composer, textPolicy);
                    Updaters.set(setLocals, composer, textLocals);
                    Updaters.set(setKeyHash, composer, textKeyHash);
                    Updaters.run(composer, onAttach);
                    Updaters.set(setModifier, composer, textModifier);
                    DriverSession session = state.getSession();
                    String tripTitle = session != null ? session.getTripTitle() : null;
                    TextStyleSpec titleStyle = ((TypographySet) composer.consume(TypographyLocal.local)).titleStyle;
                    // The title falls back to "Текущая поездка" (current trip) when there is no
                    // session or the session has no title.
                    TextViews.text(tripTitle == null ? "Текущая поездка" : tripTitle, null, 0L, 0L, FontWeights.title, 0L, null, 0L, 2, false, 2, 0, titleStyle, composer, 1572864, 24960, 110526);
                    DriverSession session2 = state.getSession();
                    String number = session2 != null ? session2.getNumber() : null;
                    // Without a session or a number, the driver line reads "Водитель -".
                    if (number == null) {
                        number = "-";
                    }
                    TextViews.text("Водитель ".concat(number), null, ((ColorPalette) composer.consume(colorsKey)).secondaryTextColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262138);
                    // These two ends close the text column and then the header row.
                    composer.end(true);
                    composer.end(true);
                    // Status row: two chips with 8 units between them, aligned to the top.
                    RowPolicy statusPolicy = RowLayouts.measurePolicy(new SpacedArrangement(8.0f, new SharedLambda(0)), Alignments.top, composer, 6);
                    int statusKeyHash = Long.hashCode(composer.compoundKeyHash);
                    LocalsMap statusLocals = composer.currentLocals();
                    UiModifier statusModifier = ModifierMaterializer.materialize(composer, modifier);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(createNode);
                    } else {
                        composer.useNode();
                    }
                    Updaters.set(setMeasurePolicy, composer, statusPolicy);
                    Updaters.set(setLocals, composer, statusLocals);
                    Updaters.set(setKeyHash, composer, statusKeyHash);
                    Updaters.run(composer, onAttach);
                    Updaters.set(setModifier, composer, statusModifier);
                    // The status text has three cases. A running service with a location time
                    // gives "Передача включена" (transmission on). A running service without one
                    // gives "Ищем GPS" (searching for GPS). A stopped service gives "GPS ожидает"
                    // (GPS waiting).
                    String str = state.getServiceRunning() && state.getLastLocationAt() != null ? "Передача включена" : state.getServiceRunning() ? "Ищем GPS" : "GPS ожидает";
                    // The color depends only on whether a location time exists, not on the
                    // service. For example, a stopped service with an earlier location time shows
                    // "GPS ожидает" in the active color.
                    long color = state.getLastLocationAt() != null ? StatusColors.active : StatusColors.idle;
                    VectorIcon statusIcon;
                    // A running service uses the location icon. Otherwise, the location-disabled
                    // icon is built on first use and cached in `LocationIcons.locationDisabled`,
                    // like the arrow above.
                    if (state.getServiceRunning()) {
                        statusIcon = StatusIcons.locationIcon();
                    } else {
                        statusIcon = LocationIcons.locationDisabled;
                        if (statusIcon == null) {
                            VectorIconBuilder builder = new VectorIconBuilder("Filled.LocationDisabled", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false,
                                    96);
                            int fillType = VectorDefaults.defaultFillType;
                            SolidFill fill = new SolidFill(Palette.iconFill);
                            PathSpec path = new PathSpec();
                            // Three closed subpaths, each started by `moveTo`, draw this icon in
                            // the 24 by 24 viewport.
                            path.moveTo(20.94f, 11.0f);
                            path.curveToRelative(-0.46f, -4.17f, -3.77f, -7.48f, -7.94f, -7.94f);
                            path.lineTo(13.0f, 1.0f);
                            path.horizontalLineToRelative(-2.0f);
                            path.verticalLineToRelative(2.06f);
                            path.curveToRelative(-1.13f, 0.12f, -2.19f, 0.46f, -3.16f, 0.97f);
                            path.lineToRelative(1.5f, 1.5f);
                            path.curveTo(10.16f, 5.19f, 11.06f, 5.0f, 12.0f, 5.0f);
                            path.curveToRelative(3.87f, 0.0f, 7.0f, 3.13f, 7.0f, 7.0f);
                            path.curveToRelative(0.0f, 0.94f, -0.19f, 1.84f, -0.52f, 2.65f);
                            path.lineToRelative(1.5f, 1.5f);
                            path.curveToRelative(0.5f, -0.96f, 0.84f, -2.02f, 0.97f, -3.15f);
                            path.lineTo(23.0f, 13.0f);
                            path.verticalLineToRelative(-2.0f);
                            path.horizontalLineToRelative(-2.06f);
                            path.close();
                            path.moveTo(3.0f, 4.27f);
                            path.lineToRelative(2.04f, 2.04f);
                            path.curveTo(3.97f, 7.62f, 3.25f, 9.23f, 3.06f, 11.0f);
                            path.lineTo(1.0f, 11.0f);
                            path.verticalLineToRelative(2.0f);
                            path.horizontalLineToRelative(2.06f);
                            path.curveToRelative(0.46f, 4.17f, 3.77f, 7.48f, 7.94f, 7.94f);
                            path.lineTo(11.0f, 23.0f);
                            path.horizontalLineToRelative(2.0f);
                            path.verticalLineToRelative(-2.06f);
                            path.curveToRelative(1.77f, -0.2f, 3.38f, -0.91f, 4.69f, -1.98f);
                            path.lineTo(19.73f, 21.0f);
                            path.lineTo(21.0f, 19.73f);
                            path.lineTo(4.27f, 3.0f);
                            path.lineTo(3.0f, 4.27f);
                            path.close();
                            path.moveTo(16.27f, 17.54f);
                            path.curveTo(15.09f, 18.45f, 13.61f, 19.0f, 12.0f, 19.0f);
                            path.curveToRelative(-3.87f, 0.0f, -7.0f, -3.13f, -7.0f, -7.0f);
                            path.curveToRelative(0.0f, -1.61f, 0.55f, -3.09f, 1.46f, -4.27f);
                            path.lineToRelative(9.81f, 9.81f);
                            path.close();
                            VectorIconBuilder.addPath(builder, path.nodes, fill);
                            statusIcon = builder.build();
                            LocationIcons.locationDisabled = statusIcon;
                        }
                    }
                    CommonFunctions.statusChip(str, color, statusIcon, composer, 0);
                    // With queued events, the chip shows the prefixed count and the pending icon.
                    // With none, it shows "Отправлено" plus the formatted last location time, or
                    // "Нет отправленных точек" (no points sent), with the done icon. It is active
                    // only with zero queued events and a known location time, so zero queued and
                    // no location gives the done icon in the idle color.
                    CommonFunctions.statusChip(state.getQueuedEvents() > 0 ? Strings.prefixCount(state.getQueuedEvents(), "Без подтверждения: ") : state.getLastLocationAt() != null ? "Отправлено ".concat(DriverScreens.formatTime(state.getLastLocationAt())) : "Нет отправленных точек", state.getQueuedEvents() == 0 && state.getLastLocationAt() != null ? StatusColors.active : StatusColors.idle, state.getQueuedEvents() == 0 ? ActionIcons.doneIcon() : StatusIcons.pendingIcon(), composer, 0);
                    // These close the status row and then the outer column, the two nodes still
                    // open.
                    composer.end(true);
                    composer.end(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
        }
    }
}
