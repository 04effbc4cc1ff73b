/*
 * Scales down magic damage dealt by a living attacker that carries ARCANE_SUPPRESSION. On each
 * hurt event, the attacker is taken from the source's causing entity or its direct entity. The
 * source is then tested for magic by damage tags, by an optional Iron's Spellbooks source class,
 * by its message id and by its damage type key, and dampen rewrites the amount. The optional class
 * is looked up once in a static block, so the check works whether or not that mod is installed.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;

import java.lang.reflect.Method;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Подавление Магии: сущность под эффектом ARCANE_SUPPRESSION наносит меньше магического урона —
 * на CUT_PER_LEVEL за уровень, множитель 1 − 0.1×(amp+1), не ниже нуля.
 */
@Mod.EventBusSubscriber
public class ArcaneSuppressionHandler {

    /** Доля снижения на уровень (amplifier+1): 1→−10%, 2→−20% … 5→−50%. */
    private static final float CUT_PER_LEVEL = 0.10f;

    /** Iron's SpellDamageSource может отсутствовать в класспате — ищем через Class.forName. */
    private static final Class<?> SPELL_DAMAGE_SOURCE_CLASS;
    static {
        // c stays null when the class is absent, which switches off the instance check in
        // isMagicDamage.
        Class<?> c = null;
        try { c = Class.forName("io.redspace.ironsspellbooks.damage.SpellDamageSource"); }
        catch (ClassNotFoundException | NoClassDefFoundError ignored) { }
        SPELL_DAMAGE_SOURCE_CLASS = c;
    }

    /**
     * HIGH priority applies the cut before handlers at normal priority see the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        DamageSource source = event.getSource();
        LivingEntity attacker = resolveAttacker(source);
        if (attacker == null) return;
        if (!isMagicDamage(source)) return;

        event.setAmount(dampen(attacker, event.getAmount()));
    }

    /** Режет урон, если на атакующем висит ARCANE_SUPPRESSION. */
    public static float dampen(@Nullable LivingEntity attacker, float damage) {
        // A null attacker and zero or negative damage pass through unchanged.
        if (attacker == null || damage <= 0) return damage;
        MobEffectInstance mark = attacker.m_21124_(ModEffects.ARCANE_SUPPRESSION.get());
        if (mark == null) return damage;
        // Amplifier 0 gives a factor of 0.9 and amplifier 2 gives 0.7, so 10 damage becomes 7;
        // from amplifier 9 upward the factor clamps to 0.
        return damage * Math.max(0f, 1f - CUT_PER_LEVEL * (mark.m_19564_() + 1));
    }

    /** Атакующий: владелец источника, иначе прямая сущность. */
    private static LivingEntity resolveAttacker(DamageSource source) {
        if (source.m_7639_() instanceof LivingEntity le) return le;
        if (source.m_7640_() instanceof LivingEntity le) return le;
        return null;
    }

    /**
     * Магический ли источник: по тегам типа урона, классу Iron's SpellDamageSource,
     * msgId или ключу типа урона (через рефлексию).
     */
    private static boolean isMagicDamage(DamageSource source) {
        // Checks run in order and the first match returns true; reflection is the last resort.
        if (source.m_269533_(ModDamageTypeTags.IS_PURE_DAMAGE)) return true;
        if (source.m_276093_(ModDamageTypeTags.ARCANE)) return true;
        if (source.m_269533_(DamageTypeTags.f_268731_)) return true;
        if (source.m_269533_(DamageTypeTags.f_268490_)) return true;
        if (SPELL_DAMAGE_SOURCE_CLASS != null && SPELL_DAMAGE_SOURCE_CLASS.isInstance(source)) return true;
        String msgId = source.m_19385_();
        // indirectMagic is tested on its own because its capital M means it does not contain
        // lowercase magic.
        if (msgId != null && (msgId.contains("magic") || msgId.contains("spell")
                || msgId.contains("indirectMagic") || msgId.contains("arcane"))) return true;
        try {
            // Ключ типа урона: source.typeHolder().unwrapKey() через рефлексию.
            Method typeHolderMethod = source.getClass().getMethod("typeHolder");
            // Any reflection failure, whether a missing method, a failed invoke or a bad cast,
            // falls into the catch, and the source then counts as non-magic.
            Object holder = typeHolderMethod.invoke(source);
            if (holder == null) return false;
            Method keyMethod = holder.getClass().getMethod("unwrapKey");
            Object keyObj = keyMethod.invoke(holder);
            if (!(keyObj instanceof Optional<?> opt) || opt.isEmpty()) return false;
            ResourceKey<?> rk = (ResourceKey<?>) opt.get();
            ResourceLocation loc = rk.m_135782_();
            // Any damage type in the irons_spellbooks namespace counts, whatever its path.
            if (loc.m_135827_().equals("irons_spellbooks")) return true;
            if (loc.m_135815_().contains("magic") || loc.m_135815_().contains("spell")
                    || loc.m_135815_().contains("arcane")) return true;
        } catch (Throwable ignored) { }
        return false;
    }
}
